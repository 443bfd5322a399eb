// Stand-in for the game: the profiler: it keeps the stack of sections pushed.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

public class ProfilerFiller {
    private final Deque<String> stack = new ArrayDeque<>();

    public void push(String name) {
        stack.push(name);
    }

    public void pop() {
        stack.pop();
    }
}
