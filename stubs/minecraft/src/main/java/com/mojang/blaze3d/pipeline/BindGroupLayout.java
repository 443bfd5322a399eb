// Stand-in for the game: a layout of the uniforms and samplers a pipeline binds.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<String> uniforms, List<String> samplers) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<String> uniforms = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(name);
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(uniforms), List.copyOf(samplers));
        }
    }
}
