// Stand-in for the game: a render pipeline and its builder.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final ShaderDefines shaderDefines;
    private final Map<Integer, VertexFormat> vertexBindings;
    public final PrimitiveTopology primitiveTopology;
    public final ColorTargetState colorTargetState;
    public final DepthStencilState depthStencilState;
    public final boolean cull;
    public final List<BindGroupLayout> bindGroupLayouts;

    private RenderPipeline(Builder b) {
        // Only a missing location stops build here, with NoSuchElementException; a vertex or
        // fragment shader never set stays null, while the game's builder throws an
        // IllegalStateException for each of them that is missing.
        this.location = b.location.orElseThrow();
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.shaderDefines = new ShaderDefines(Map.copyOf(b.defines));
        this.vertexBindings = Map.copyOf(b.vertexBindings);
        this.primitiveTopology = b.primitiveTopology;
        this.colorTargetState = b.colorTargetState;
        this.depthStencilState = b.depthStencilState.orElse(null);
        this.cull = b.cull.orElse(true);
        this.bindGroupLayouts = b.bindGroupLayouts.orElse(List.of());
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public ShaderDefines getShaderDefines() {
        return shaderDefines;
    }

    public VertexFormat getVertexFormatBinding(int slot) {
        return vertexBindings.get(slot);
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public static class Builder {
        private Optional<Identifier> location = Optional.empty();
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<String, String> defines = new LinkedHashMap<>();
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private Optional<DepthStencilState> depthStencilState = Optional.empty();
        private Optional<Boolean> cull = Optional.empty();
        private Optional<List<BindGroupLayout>> bindGroupLayouts = Optional.empty();

        public Builder withLocation(Identifier location) {
            this.location = Optional.of(location);
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String name) {
            defines.put(name, "");
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defines.put(name, Float.toString(value));
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = Optional.of(state);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = Optional.of(cull);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            List<BindGroupLayout> list = new java.util.ArrayList<>(bindGroupLayouts.orElse(List.of()));
            list.add(layout);
            this.bindGroupLayouts = Optional.of(list);
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
