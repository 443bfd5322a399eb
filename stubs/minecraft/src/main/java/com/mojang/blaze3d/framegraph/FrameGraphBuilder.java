// Stand-in for the game: the frame graph, which runs its passes in the order their requirements give.
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }

    /** Runs every pass after the passes it requires and returns the names in the order they ran. */
    public List<String> execute() {
        Set<FramePass> order = new LinkedHashSet<>();
        for (FramePass pass : passes) visit(pass, order);
        List<String> names = new ArrayList<>();
        for (FramePass pass : order) {
            pass.task.run();
            names.add(pass.name);
        }
        return names;
    }

    private static void visit(FramePass pass, Set<FramePass> order) {
        if (order.contains(pass)) return;
        for (FramePass required : pass.requirements) visit(required, order);
        order.add(pass);
    }
}
