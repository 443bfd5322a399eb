// Stand-in for the game: a render type: a pipeline, its texture and whether its quads are sorted on upload.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

public record RenderType(RenderPipeline pipeline, Identifier texture, boolean sortOnUpload) {
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType(RenderPipelines.ENTITY_CUTOUT, texture, false);
    }

    public VertexFormat format() {
        return pipeline.getVertexFormatBinding(0);
    }

    public PrimitiveTopology primitiveTopology() {
        return pipeline.primitiveTopology;
    }

    /** Resolves the texture (registered with the texture manager) and the lightmap. */
    public PreparedRenderType prepare() {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractTexture texture = minecraft.getTextureManager().getTexture(this.texture);
        return new PreparedRenderType(this, List.of(new PreparedRenderType.Texture("Sampler0", texture.getTextureView(), texture.getSampler()),
                new PreparedRenderType.Texture("Sampler2", minecraft.gameRenderer.lightmap(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))));
    }
}
