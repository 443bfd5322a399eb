/*
 * Hooks chunk-section group rendering so terrain either draws into a shadow cascade or, in normal
 * passes, draws with shadow maps and uniforms bound. At the head of renderGroup, a thread-local
 * records whether the group is translucent. Also at the head, outside the terrain shadow pass, the
 * engine is asked to ensure the light matrix upload; the return hook clears the flag. During the
 * shadow pass the output target is swapped for the active cascade's shadow target. The first
 * texture bind in renderGroup is extended with extra samplers and uniforms. Both sampler fields
 * are filled lazily from the sampler cache and shared by all instances.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.velvaro.ferium.shadow.ShadowEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderMixin {

    /**
     * Cached clamp-to-edge nearest sampler, null until ferium$nearest first runs; the depth
     * bindings in ferium$bindExtraTextures all use it.
     */
    @Unique
    private static GpuSampler ferium$nearestSampler;
    @Unique
    private static GpuSampler ferium$linearSampler;

    /**
     * Per thread, true only between the head and return hooks of a renderGroup call for the
     * translucent group; it decides whether the opaque color and depth textures get bound.
     */
    @Unique
    private static final ThreadLocal<Boolean> ferium$isTranslucent = ThreadLocal.withInitial(() -> false);

    @Unique
    private static GpuSampler ferium$nearest() {
        if (ferium$nearestSampler == null) {
            ferium$nearestSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        }
        return ferium$nearestSampler;
    }

    @Unique
    private static GpuSampler ferium$linear() {
        if (ferium$linearSampler == null) {
            ferium$linearSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
        return ferium$linearSampler;
    }

    @Inject(method = "renderGroup", at = @At("HEAD"))
    private void ferium$onRenderGroupHead(ChunkSectionLayerGroup group, GpuSampler sampler, CallbackInfo ci) {
        ferium$isTranslucent.set(group == ChunkSectionLayerGroup.TRANSLUCENT);

        ShadowEngine shadow = ShadowEngine.getInstance();
        if (shadow == null) {
            return;
        }

        // Outside the terrain shadow pass, asks the engine to ensure its light matrix is uploaded
        // before this group draws; the shadow pass skips this and sets ShadowMatrices from the
        // active cascade's caster slice instead.
        if (!ShadowEngine.isTerrainShadowPass()) {
            shadow.ensureLightMatrixUploaded();
        }
    }

    @Inject(method = "renderGroup", at = @At("RETURN"))
    private void ferium$onRenderGroupReturn(ChunkSectionLayerGroup group, GpuSampler sampler, CallbackInfo ci) {
        ferium$isTranslucent.set(false);
    }

    @Redirect(method = "renderGroup", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;outputTarget()Lcom/mojang/blaze3d/pipeline/RenderTarget;"))
    private RenderTarget ferium$redirectTarget(ChunkSectionLayerGroup group) {
        // During the terrain shadow pass the group draws into the active cascade's shadow target;
        // with no engine, or outside that pass, the group's own target is used.
        if (ShadowEngine.isTerrainShadowPass()) {
            ShadowEngine shadow = ShadowEngine.getInstance();
            if (shadow != null) {
                return shadow.getShadowTarget(ShadowEngine.getActiveCascadeIndex());
            }
        }
        return group.outputTarget();
    }

    @Redirect(
            method = "renderGroup",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;bindTexture(Ljava/lang/String;Lcom/mojang/blaze3d/textures/GpuTextureView;Lcom/mojang/blaze3d/textures/GpuSampler;)V",
                    ordinal = 0
            )
    )
    private void ferium$bindExtraTextures(RenderPass renderPass, String name, GpuTextureView view, GpuSampler sampler) {
        // Performs the redirected bind first so the vanilla texture stays bound; ordinal 0 means
        // only the first bindTexture call in renderGroup reaches this method.
        renderPass.bindTexture(name, view, sampler);

        ShadowEngine.ensureInitialized();
        ShadowEngine shadow = ShadowEngine.getInstance();

        boolean isShadowPass = ShadowEngine.isTerrainShadowPass();

        if (isShadowPass) {
            // In the shadow pass every shadow sampler gets the active cascade's depth view, or the
            // vanilla view when the cascade has none, and Sampler2 is rebound with the original
            // view and sampler.
            GpuTextureView dummyDepth = view;
            if (shadow != null) {
                RenderTarget ct = shadow.getShadowTarget(ShadowEngine.getActiveCascadeIndex());
                if (ct != null && ct.getDepthTextureView() != null) {
                    dummyDepth = ct.getDepthTextureView();
                }
                
                renderPass.setUniform("ShadowMatrices", shadow.getCasterMatrixSlice(ShadowEngine.getActiveCascadeIndex()));
                if (shadow.shadowSplitSlice != null) {
                    renderPass.setUniform("TerrainShadowSplits", shadow.shadowSplitSlice);
                }
            }

            renderPass.bindTexture("uShadowMap", dummyDepth, ferium$nearest());
            renderPass.bindTexture("Sampler2", view, sampler);
            
            String[] cascadeSamplers = {"Sampler4", "Sampler6", "Sampler7", "Sampler8", "Sampler9"};
            for (String s : cascadeSamplers) {
                renderPass.bindTexture(s, dummyDepth, ferium$nearest());
            }
            return;
        }

        // Without an engine, the vanilla view and sampler fill every extra slot so the shader's
        // samplers are still bound.
        if (shadow == null) {
            ferium$bindDummySamplers(renderPass, view, sampler);
            return;
        }

        renderPass.setUniform("ShadowMatrices", shadow.getCasterMatrixSlice(0));
        if (shadow.shadowSplitSlice != null) {
            renderPass.setUniform("TerrainShadowSplits", shadow.shadowSplitSlice);
        }

        // Only cascade 0 is checked, so fallbackDepth is cascade 0's depth view if present,
        // otherwise the vanilla view.
        GpuTextureView fallbackDepth = view;
        for (int i = 0; i < 1; i++) {
            RenderTarget t = shadow.getShadowTarget(i);
            if (t != null && t.getDepthTextureView() != null) {
                fallbackDepth = t.getDepthTextureView();
                break;
            }
        }

        // Cascades 0 to 3 go to Sampler4, Sampler6, Sampler7 and Sampler8, and the entity depth
        // goes to index 4, Sampler9; for example, a cascade 2 without a depth view leaves Sampler7
        // on fallbackDepth.
        String[] cascadeSamplers = {"Sampler4", "Sampler6", "Sampler7", "Sampler8", "Sampler9"};
        for (int i = 0; i < 4; i++) {
            RenderTarget t = shadow.getShadowTarget(i);
            GpuTextureView dv = (t != null && t.getDepthTextureView() != null) ? t.getDepthTextureView() : fallbackDepth;
            renderPass.bindTexture(cascadeSamplers[i], dv, ferium$nearest());
        }

        var entTarget = shadow.getEntityTarget();
        var entView = (entTarget != null && entTarget.getDepthTextureView() != null) ? entTarget.getDepthTextureView() : fallbackDepth;
        renderPass.bindTexture(cascadeSamplers[4], entView, ferium$nearest());

        var c0 = shadow.getShadowTarget(0);
        var shadowDepth = (c0 != null && c0.getDepthTextureView() != null) ? c0.getDepthTextureView() : fallbackDepth;
        renderPass.bindTexture("uShadowMap", shadowDepth, ferium$nearest());

        // Translucent groups also get the main target's color with linear filtering and its depth
        // with nearest filtering, falling back to the vanilla view and fallbackDepth when either
        // is missing.
        if (ferium$isTranslucent.get()) {
            RenderTarget mainTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            if (mainTarget != null) {
                GpuTextureView colorView = mainTarget.getColorTextureView();
                GpuTextureView depthView = mainTarget.getDepthTextureView();
                renderPass.bindTexture("uOpaqueColor", colorView != null ? colorView : view, ferium$linear());
                renderPass.bindTexture("uOpaqueDepth", depthView != null ? depthView : fallbackDepth, ferium$nearest());
            } else {
                renderPass.bindTexture("uOpaqueColor", view, ferium$linear());
                renderPass.bindTexture("uOpaqueDepth", fallbackDepth, ferium$nearest());
            }
        }
    }

    @Unique
    private static void ferium$bindDummySamplers(RenderPass renderPass, GpuTextureView view, GpuSampler sampler) {
        renderPass.bindTexture("uShadowMap", view, sampler);
        String[] cascadeSamplers = {"Sampler4", "Sampler6", "Sampler7", "Sampler8", "Sampler9"};
        for (String s : cascadeSamplers) {
            renderPass.bindTexture(s, view, sampler);
        }
        if (ferium$isTranslucent.get()) {
            renderPass.bindTexture("uOpaqueColor", view, sampler);
            renderPass.bindTexture("uOpaqueDepth", view, sampler);
        }
    }
}
