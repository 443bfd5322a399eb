// Stand-in for the game: a pass of the frame graph.
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

public class FramePass {
    public final String name;
    final List<FramePass> requirements = new ArrayList<>();
    Runnable task = () -> { };

    FramePass(String name) {
        this.name = name;
    }

    public void requires(FramePass pass) {
        requirements.add(pass);
    }

    /** The stand-in's graph runs every pass, so there is nothing to keep from culling. */
    public void disableCulling() {
    }

    public void executes(Runnable task) {
        this.task = task;
    }
}
