// Stand-in for the game: the cache of samplers, one per filter and address mode.
package com.mojang.blaze3d.textures;

import java.util.HashMap;
import java.util.Map;

public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getClampToEdge(FilterMode filter) {
        return samplers.computeIfAbsent(new GpuSampler(filter, false), s -> s);
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return samplers.computeIfAbsent(new GpuSampler(filter, true), s -> s);
    }
}
