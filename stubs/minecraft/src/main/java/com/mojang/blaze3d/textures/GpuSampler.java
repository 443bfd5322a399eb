// Stand-in for the game: a sampler: its filter and whether it repeats.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean repeat) {
}
