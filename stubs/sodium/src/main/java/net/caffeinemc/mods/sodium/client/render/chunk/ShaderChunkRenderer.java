// Stand-in for Sodium: the terrain programs, one per layer, made on first use and kept.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;
import net.minecraft.resources.Identifier;

public abstract class ShaderChunkRenderer implements ChunkRenderer {
    /**
     * The map is static here, so programs outlive any renderer and are never deleted, while Sodium
     * keeps its programs per renderer and deletes them with it.
     */
    private static final Map<TerrainRenderPass, RenderPipeline> programs = new HashMap<>();
    public static final BindGroupLayout BIND_GROUP = BindGroupLayout.builder()
            .withUniform("u_Globals", UniformType.UNIFORM_BUFFER)
            .withUniform("u_SectionTimeInfo", UniformType.UNIFORM_BUFFER)
            .withSampler("u_BlockTex")
            .withSampler("u_LightTex")
            .build();

    protected RenderPipeline compileProgram(TerrainRenderPass pass) {
        RenderPipeline program = programs.get(pass);
        if (program == null) {
            programs.put(pass, program = createShader(pass));
        }
        return program;
    }

    private static RenderPipeline createShader(TerrainRenderPass pass) {
        Identifier shader = new Identifier("sodium", "blocks/block_layer_opaque");
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(new Identifier("sodium", pass.getPipeline().getLocation().getPath()))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withVertexBinding(0, CompactChunkVertex.VERTEX_FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withCull(true)
                .withBindGroupLayout(BIND_GROUP)
                .withShaderDefine("USE_VERTEX_COMPRESSION")
                .withShaderDefine("USE_FOG");
        if (pass.supportsFragmentDiscard()) builder.withShaderDefine("ALPHA_CUTOUT", 0.5f);
        return builder.build();
    }
}
