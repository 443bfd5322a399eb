// Stand-in for the game: the game's render pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline SOLID_TERRAIN = terrain("solid_terrain").build();
    public static final RenderPipeline CUTOUT_TERRAIN = terrain("cutout_terrain").withShaderDefine("ALPHA_CUTOUT", 0.5f).build();
    public static final RenderPipeline TRANSLUCENT_TERRAIN = terrain("translucent_terrain").withShaderDefine("ALPHA_CUTOUT", 0.01f)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build();
    public static final RenderPipeline ENTITY_CUTOUT = builder("entity_cutout", "core/entity", DefaultVertexFormat.ENTITY)
            .withShaderDefine("ALPHA_CUTOUT", 0.1f).build();

    private static RenderPipeline.Builder terrain(String name) {
        return builder(name, "core/terrain", DefaultVertexFormat.BLOCK).withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION);
    }

    private static RenderPipeline.Builder builder(String name, String shader, VertexFormat format) {
        return RenderPipeline.builder()
                .withLocation(Identifier.parse("minecraft:pipeline/" + name))
                .withVertexShader(Identifier.parse("minecraft:" + shader))
                .withFragmentShader(Identifier.parse("minecraft:" + shader))
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.SAMPLERS);
    }

    /**
     * Returns only these four pipelines, whereas the game's list also holds many others, such as
     * those for GUI, sky and particles.
     */
    public static List<RenderPipeline> getStaticPipelines() {
        return List.of(SOLID_TERRAIN, CUTOUT_TERRAIN, TRANSLUCENT_TERRAIN, ENTITY_CUTOUT);
    }
}
