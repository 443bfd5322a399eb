// Stand-in for the game: the profiler: it keeps the stack of sections pushed and every section entered.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ProfilerFiller {
    private final Deque<String> stack = new ArrayDeque<>();
    public final List<String> entered = new ArrayList<>();

    public void push(String name) {
        stack.push(name);
        entered.add(name);
    }

    public void pop() {
        stack.pop();
    }
}
