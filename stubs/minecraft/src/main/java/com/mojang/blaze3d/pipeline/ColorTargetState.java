// Stand-in for the game: the colour target state of a pipeline; a null blend writes without blending.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
