/*
 * Binds shadow data to Sodium terrain pipelines each time a RenderPass sets one: first the shadow
 * matrix and split uniforms, then depth textures under several sampler names. LevelRendererMixin's
 * terrain shadow pass brackets its draws with ShadowEngine.beginTerrainPass and endShadowPass.
 * Inside that window the samplers get the block atlas, so the depth textures being written are not
 * also bound for sampling. The samplers are cached in static fields and shared by every pass.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.velvaro.ferium.shadow.ShadowEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderPass.class)
public abstract class RenderPassMixin {

    @Unique private static GpuSampler ferium$nearestSampler;
    @Unique private static GpuSampler ferium$linearSampler;

    /**
     * Ferium's own sodium_shadow pipelines are excluded first, so they return false even when
     * their vertex shader would match the last test. Otherwise, a pipeline counts if it has a
     * sodium location containing "terrain" or a sodium vertex shader containing
     * "block_layer_opaque".
     */
    @Unique private static boolean ferium$isSodiumTerrainPipeline(final RenderPipeline pipeline) {
        if (pipeline == null) return false;
        final Identifier location = pipeline.getLocation();
        if (location != null && "ferium".equals(location.getNamespace())
                && location.getPath().startsWith("pipeline/sodium_shadow")) {
            return false;
        }
        if (location != null && "sodium".equals(location.getNamespace())
                && location.getPath().contains("terrain")) {
            return true;
        }
        final Identifier vertexShader = pipeline.getVertexShader();
        return vertexShader != null && "sodium".equals(vertexShader.getNamespace())
                && vertexShader.getPath().contains("block_layer_opaque");
    }

    /**
     * The block atlas view is bound wherever no shadow depth view is available.
     */
    @Unique private static GpuTextureView ferium$blockAtlasView() {
        final Minecraft minecraft = Minecraft.getInstance();
        return minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
    }

    /**
     * Returns shadow target 0's depth view when both the target and the view exist, otherwise
     * fallbackView.
     */
    @Unique private static GpuTextureView ferium$firstShadowDepth(final ShadowEngine shadow, final GpuTextureView fallbackView) {
        for (int i = 0; i < 1; i++) {
            final RenderTarget target = shadow.getShadowTarget(i);
            if (target != null && target.getDepthTextureView() != null) return target.getDepthTextureView();
        }
        return fallbackView;
    }

    /**
     * Binds one view with one sampler to all six shadow sampler names that this mixin uses.
     */
    @Unique private void ferium$bindDummyShadowResources(final GpuTextureView fallbackView, final GpuSampler fallbackSampler) {
        bindTexture("uShadowMap", fallbackView, fallbackSampler);
        bindTexture("Sampler4", fallbackView, fallbackSampler);
        bindTexture("Sampler6", fallbackView, fallbackSampler);
        bindTexture("Sampler7", fallbackView, fallbackSampler);
        bindTexture("Sampler8", fallbackView, fallbackSampler);
        bindTexture("Sampler9", fallbackView, fallbackSampler);
    }

    /**
     * Fetched from the sampler cache on first use and reused afterwards. The field is static, so
     * all passes share it.
     */
    @Unique private static GpuSampler ferium$nearest() {
        if (ferium$nearestSampler == null) {
            ferium$nearestSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        }
        return ferium$nearestSampler;
    }

    @Unique private static GpuSampler ferium$linear() {
        if (ferium$linearSampler == null) {
            ferium$linearSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
        return ferium$linearSampler;
    }

    @Shadow
    public abstract void bindTexture(String name, GpuTextureView textureView, GpuSampler sampler);

    @Shadow
    public abstract void setUniform(String name, GpuBufferSlice buffer);

    @Inject(method = "setPipeline", at = @At("RETURN"))
    private void ferium$bindSodiumTerrainResources(final RenderPipeline pipeline, final CallbackInfo ci) {
        // Pipelines that are not Sodium terrain pipelines are left untouched.
        if (!ferium$isSodiumTerrainPipeline(pipeline)) return;

        final GpuTextureView fallbackView = ferium$blockAtlasView();
        final GpuSampler fallbackSampler = ferium$linear();
        ShadowEngine.ensureInitialized();
        final ShadowEngine shadow = ShadowEngine.getInstance();
        // Without an engine instance, every sampler still gets the atlas with linear filtering.
        if (shadow == null) {
            ferium$bindDummyShadowResources(fallbackView, fallbackSampler);
            return;
        }

        // Outside a terrain shadow pass, the light matrix upload is ensured here. Inside one,
        // LevelRendererMixin's shadow pass has already uploaded it before drawing the cascades.
        if (!ShadowEngine.isTerrainShadowPass()) {
            shadow.ensureLightMatrixUploaded();
        }

        // Matrices and splits are set both inside and outside the shadow pass, so shadow-casting
        // terrain draws also get the active cascade's matrices. A null slice leaves the uniform
        // unset.
        final GpuBufferSlice matrices = shadow.getCasterMatrixSlice(ShadowEngine.getActiveCascadeIndex());
        if (matrices != null) setUniform("ShadowMatrices", matrices);
        if (shadow.shadowSplitSlice != null) {
            setUniform("TerrainShadowSplits", shadow.shadowSplitSlice);
        }

        // During the shadow pass itself, the depth samplers get the atlas with nearest filtering
        // instead of the shadow maps.
        if (ShadowEngine.isTerrainShadowPass()) {
            ferium$bindDummyShadowResources(fallbackView, ferium$nearest());
            return;
        }

        final GpuTextureView fallbackDepth = ferium$firstShadowDepth(shadow, fallbackView);
        final String[] cascadeSamplers = { "Sampler4", "Sampler6", "Sampler7", "Sampler8" };
        // Each cascade sampler name takes a shadow target's depth view, or fallbackDepth when the
        // target or view is missing. Depth is sampled with nearest filtering.
        for (int i = 0; i < cascadeSamplers.length; i++) {
            final RenderTarget target = shadow.getShadowTarget(Math.min(i, 0));
            final GpuTextureView depthView = target != null && target.getDepthTextureView() != null
                    ? target.getDepthTextureView() : fallbackDepth;
            bindTexture(cascadeSamplers[i], depthView, ferium$nearest());
        }

        final RenderTarget firstCascade = shadow.getShadowTarget(0);
        final GpuTextureView shadowDepth = firstCascade != null && firstCascade.getDepthTextureView() != null
                ? firstCascade.getDepthTextureView() : fallbackDepth;
        // uShadowMap gets the first cascade's depth, with the same fallback.
        bindTexture("uShadowMap", shadowDepth, ferium$nearest());

        // Entity shadow depth, falling back to the first cascade's depth when unavailable.
        final RenderTarget entityTarget = shadow.getEntityTarget();
        final GpuTextureView entityDepth = entityTarget != null && entityTarget.getDepthTextureView() != null
                ? entityTarget.getDepthTextureView() : fallbackDepth;
        bindTexture("Sampler9", entityDepth, ferium$nearest());
    }
}
