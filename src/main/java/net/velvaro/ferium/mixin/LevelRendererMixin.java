/*
 * Replaces vanilla clouds and adds a shadow depth pass and a volumetric cloud pass to
 * LevelRenderer's frame graph. At the head of addMainPass, the inject advances shader time and
 * refreshes the light matrix. It then registers whichever passes are enabled and stores them in
 * two fields. Later in the same addMainPass call, the addPass redirect reads those fields and
 * orders the graph: the shadow pass runs before "main", and clouds run after it. The pass bodies
 * are lambdas that run when the graph executes, so everything they use is captured at registration
 * time. The cloud-skip inject cancels vanilla clouds under the same two config flags that gate the
 * replacement.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Util;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;
import net.velvaro.ferium.accessor.FeatureRenderDispatcherAccessor;
import net.velvaro.ferium.compat.SodiumCompat;
import net.velvaro.ferium.config.FeriumConfig;
import net.velvaro.ferium.shader.VulkanCloudPassManager;
import net.velvaro.ferium.shader.VulkanShaderEngine;
import net.velvaro.ferium.shader.VulkanShadowPassManager;
import net.velvaro.ferium.shadow.ShadowConfig;
import net.velvaro.ferium.shadow.ShadowEngine;
import net.velvaro.ferium.shadow.ShadowSectionBuilder;
import net.velvaro.ferium.shadow.SodiumShadowMeshRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    @Shadow
    @Final
    private FeatureRenderDispatcher featureRenderDispatcher;

    @Shadow
    private SectionRenderDispatcher sectionRenderDispatcher;

    @Shadow
    private ViewArea viewArea;

    /**
     * Shadow pass registered by the latest addMainPass, or null when shaders or shadows are off.
     * The redirect reads it to make "main" depend on it.
     */
    @Unique
    private FramePass ferium$shadowFramePass;

    /**
     * Cloud pass registered by the latest addMainPass, or null when it was not added. The redirect
     * makes it depend on "main" so it runs after the main pass.
     */
    @Unique
    private FramePass ferium$cloudFramePass;

    /**
     * Reused every frame to build per-cascade section lists for the vanilla terrain path, which is
     * used when neither Sodium path drew anything.
     */
    @Unique
    private final ShadowSectionBuilder ferium$sectionBuilder = new ShadowSectionBuilder();

    /**
     * When the previous frame was rendered, for the shader time step; 0 before the first frame.
     */
    @Unique
    private long ferium$lastFrameMillis;

    /**
     * Cancelling at HEAD stops vanilla from adding its own cloud pass whenever shaders and clouds
     * are both enabled in the config.
     */
    @Inject(
            method = "addCloudsPass",
            at = @At("HEAD"),
            cancellable = true)
    private void ferium$skipVanillaClouds(
            final FrameGraphBuilder builder,
            final CloudStatus cloudStatus,
            final Vec3 cameraPosition,
            final long gameTime,
            final float partialTick,
            final int cloudColor,
            final float cloudHeight,
            final int cloudRange,
            final CallbackInfo ci) {
        final FeriumConfig config = FeriumConfig.get();
        if (config.enableShaders && config.enableClouds) {
            ci.cancel();
        }
    }

    @Inject(
            method = "addMainPass",
            at = @At("HEAD"))
    private void ferium$addShadowPass(
            final FrameGraphBuilder builder,
            final FeatureRenderDispatcher.PreparedFrame featureFrame,
            final GpuBufferSlice terrainFog,
            final LevelRenderState levelRenderState,
            final ProfilerFiller profiler,
            final ChunkSectionsToRender chunkSectionsToRender,
            final CallbackInfo ci) {
        // The time step is the wall-clock gap since the last frame, in seconds: for example, 1016
        // ms after 1000 ms gives 0.016. The very first frame has no previous time and sends no
        // step.
        final long frameMillis = Util.getMillis();
        if (ferium$lastFrameMillis != 0L) {
            VulkanShaderEngine.updateTime((frameMillis - ferium$lastFrameMillis) / 1000.0f);
        }
        ferium$lastFrameMillis = frameMillis;
        ShadowEngine.ensureInitialized();
        final ShadowEngine shadow = ShadowEngine.getInstance();

        // Computed now, outside the pass body, so the lambda renders exactly the cascades chosen
        // for this frame. An empty array means no cascade is cleared or redrawn.
        final int[] cascadesToRefresh = shadow.updateLightMatrix(levelRenderState);
        final boolean hasTerrainWork = cascadesToRefresh.length > 0;

        if (FeriumConfig.get().enableShaders && FeriumConfig.get().enableShadows) {
            ferium$shadowFramePass = builder.addPass("ferium:shadow_depth");
            // disableCulling keeps the graph from dropping this pass, whose depth textures are not
            // declared as graph resources.
            ferium$shadowFramePass.disableCulling();
            ferium$shadowFramePass.executes(() -> {
                // Each profiler push is paired with a pop in a finally block, so the profiler
                // stack stays balanced even if a draw throws.
                profiler.push("ferium_shadow");
                try {
                    final GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

                    final CommandEncoder uploadEncoder = RenderSystem.getDevice().createCommandEncoder();
                    try {
                        // The light matrix is uploaded and submitted on its own encoder before any
                        // cascade draws, so the terrain and entity shadow draws see this frame's
                        // matrix.
                        shadow.uploadLightMatrix(uploadEncoder);
                    } finally {
                        uploadEncoder.submit();
                    }

                    for (final int cascadeIdx : cascadesToRefresh) {
                        profiler.push("ferium_shadow_cascade_" + cascadeIdx);
                        try {
                            final CommandEncoder clearEncoder = RenderSystem.getDevice().createCommandEncoder();
                            try {
                                // Clearing to depth 1.0, the far plane, leaves every texel
                                // unoccluded until terrain writes nearer depths.
                                clearEncoder.clearDepthTexture(
                                        shadow.getShadowTarget(cascadeIdx).getDepthTexture(),
                                        1.0);
                            } finally {
                                clearEncoder.submit();
                            }

                            boolean renderedShadowTerrain = false;
                            // beginTerrainPass and the endShadowPass in the finally block bracket
                            // the terrain draws. Inside that window, RenderPassMixin sees
                            // isTerrainShadowPass and binds the block atlas instead of shadow maps
                            // to Sodium terrain pipelines.
                            ShadowEngine.beginTerrainPass(cascadeIdx);
                            try {
                                // Terrain is tried in order: Sodium's mesh renderer, then
                                // SodiumCompat's cascade renderer when it allows terrain shadows,
                                // then vanilla sections. Each later path runs only if the earlier
                                // ones drew nothing.
                                if (SodiumCompat.isLoaded()) {
                                    renderedShadowTerrain = SodiumShadowMeshRenderer.render(shadow, cascadeIdx, sampler);
                                }
                                if (!renderedShadowTerrain && SodiumCompat.isLoaded()
                                        && SodiumCompat.shouldRenderTerrainShadows()) {
                                    renderedShadowTerrain = SodiumCompat.renderShadowCascade(shadow, cascadeIdx, sampler);
                                }
                                if (!renderedShadowTerrain) {
                                    ChunkSectionsToRender shadowSections =
                                            ferium$sectionBuilder.build(
                                                    Minecraft.getInstance(),
                                                    viewArea,
                                                    sectionRenderDispatcher,
                                                    shadow,
                                                    cascadeIdx);
                                    // A null result from the section builder falls back to the
                                    // sections the main pass already collected for the camera
                                    // view.
                                    if (shadowSections == null) {
                                        shadowSections = chunkSectionsToRender;
                                    }
                                    if (shadowSections != null) {
                                        shadowSections.renderGroup(ChunkSectionLayerGroup.OPAQUE, sampler);
                                        renderedShadowTerrain = true;
                                    }
                                }
                            } finally {
                                ShadowEngine.endShadowPass();
                            }

                            // Only a cascade that some path actually drew is marked fresh. If no
                            // path drew anything, the cascade is left unmarked.
                            if (renderedShadowTerrain) {
                                shadow.markCascadeFresh(cascadeIdx);
                            }
                        } finally {
                            profiler.pop();
                        }
                    }

                    // When this is set, entity shadows are drawn on every frame, independent of
                    // which cascades were refreshed.
                    if (ShadowConfig.get().entityShadowsEveryFrame) {
                        profiler.push("ferium_entity_shadows");
                        try {
                            final StagedVertexBuffer stagedBuffer =
                                    ((FeatureRenderDispatcherAccessor) featureRenderDispatcher).getStagedVertexBuffer();
                            // A null staged buffer skips entity shadows for this frame.
                            if (stagedBuffer != null) {
                                final CommandEncoder entityEncoder = RenderSystem.getDevice().createCommandEncoder();
                                try {
                                    VulkanShadowPassManager.renderEntityShadows(
                                            entityEncoder,
                                            stagedBuffer,
                                            shadow.getEntityTarget(),
                                            shadow);
                                } catch (final Exception e) {
                                    // A failure while drawing entity shadows is printed and
                                    // swallowed, so the encoder below is still submitted and the
                                    // frame continues.
                                    e.printStackTrace();
                                }
                                entityEncoder.submit();
                            }
                        } finally {
                            profiler.pop();
                        }
                    }
                } finally {
                    profiler.pop();
                }
            });
        } else {
            ferium$shadowFramePass = null;
        }

        // The cloud pass is set up independently of whether shadows are enabled.
        final float cloudHeight = levelRenderState.cloudHeight;
        final int cloudColor = levelRenderState.cloudColor;
        final CloudStatus cloudStatus = Minecraft.getInstance().options.getCloudStatus();
        // Alpha is the top byte of the ARGB cloud color. For example, 0xCCFFFFFF gives 0xCC = 204,
        // which is normalised below to 0.8. Zero alpha means no cloud pass.
        final int cloudAlpha = (cloudColor >> 24) & 0xFF;
        // A NaN cloud height or a cloud status of OFF also suppresses the pass, and the field is
        // then cleared.
        if (FeriumConfig.get().enableShaders
                && FeriumConfig.get().enableClouds
                && cloudStatus != CloudStatus.OFF
                && cloudAlpha > 0
                && !Float.isNaN(cloudHeight)) {
            VulkanCloudPassManager.init();
            // Copying the matrices and reading the camera values now gives the lambda this frame's
            // values, because it only runs later during graph execution.
            final Matrix4f projMat = new Matrix4f(levelRenderState.cameraRenderState.projectionMatrix);
            final Matrix4f viewMat = new Matrix4f(levelRenderState.cameraRenderState.viewRotationMatrix);
            final double camX = levelRenderState.cameraRenderState.pos.x;
            final double camY = levelRenderState.cameraRenderState.pos.y;
            final double camZ = levelRenderState.cameraRenderState.pos.z;
            final float sunAngle = levelRenderState.skyRenderState.sunAngle;
            final float cloudAlphaNorm = cloudAlpha / 255.0f;
            // FANCY clouds pass a quality of 1.0. Any other status that reaches this point passes
            // 0.0.
            final float cloudQuality = (cloudStatus == CloudStatus.FANCY) ? 1.0f : 0.0f;

            ferium$cloudFramePass = builder.addPass("ferium:volumetric_clouds");
            ferium$cloudFramePass.disableCulling();
            ferium$cloudFramePass.executes(() -> {
                profiler.push("ferium_clouds");
                try {
                    final RenderTarget mainTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget();
                    // Without a main render target there is nothing to draw onto, so the pass does
                    // nothing.
                    if (mainTarget == null) {
                        return;
                    }
                    final CommandEncoder cloudEncoder = RenderSystem.getDevice().createCommandEncoder();
                    try {
                        VulkanCloudPassManager.renderCloudPass(
                                cloudEncoder,
                                mainTarget,
                                projMat,
                                viewMat,
                                camX,
                                camY,
                                camZ,
                                sunAngle,
                                cloudHeight,
                                cloudAlphaNorm,
                                cloudQuality);
                    } finally {
                        cloudEncoder.submit();
                    }
                } finally {
                    profiler.pop();
                }
            });
        } else {
            ferium$cloudFramePass = null;
        }
    }

    @Redirect(
            method = "addMainPass",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/framegraph/FrameGraphBuilder;addPass(Ljava/lang/String;)Lcom/mojang/blaze3d/framegraph/FramePass;"))
    private FramePass ferium$requireShadowBeforeMain(final FrameGraphBuilder builder, final String name) {
        // Every addPass call inside addMainPass comes through here. Only the pass named "main"
        // gets ordering links, and the pass itself is returned unchanged.
        final FramePass pass = builder.addPass(name);
        if ("main".equals(name)) {
            if (ferium$shadowFramePass != null) {
                // Main requires the shadow pass, so the shadow depth maps are written before main
                // runs.
                pass.requires(ferium$shadowFramePass);
            }
            if (ferium$cloudFramePass != null) {
                // The cloud pass requires main, so clouds render after main has drawn into the
                // target the clouds are drawn onto.
                ferium$cloudFramePass.requires(pass);
            }
        }
        return pass;
    }
}
