/*
 * Draws terrain sections from the Sodium renderer into one cascade of a ShadowEngine, reaching
 * Sodium classes only through reflection handles that ensureInitialized binds on first use.
 * renderShadowCascade gathers the built sections whose 16-block box meets the cascade, grouped by
 * region, and first tries renderWithShadowProgramCache. That path briefly swaps the solid and
 * cutout entries of Sodium's static program map and the face-culling option, then calls the chunk
 * renderer with a proxy list. If it returns false or throws, renderDirectShadowPass builds its own
 * pipelines and issues indexed draws per region from raw section data, pushing region constants
 * through Vulkan itself. Both paths load the cascade matrices into Sodium's uniform buffer manager
 * and then clear its hasUpdatedThisFrame flag, and a thread-local flag marks the whole call.
 */
package net.velvaro.ferium.compat;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanGpuTexture;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.velvaro.ferium.accessor.CommandEncoderAccessor;
import net.velvaro.ferium.accessor.RenderPassAccessor;
import net.velvaro.ferium.accessor.VulkanCommandEncoderAccessor;
import net.velvaro.ferium.accessor.VulkanRenderPassAccessor;
import net.velvaro.ferium.shader.VulkanShadowPassManager;
import net.velvaro.ferium.shadow.ShadowEngine;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.slf4j.Logger;

/**
 * Renders Sodium's terrain sections into Ferium's shadow cascades, reaching Sodium's
 * internals through reflection. Uses Sodium's own chunk renderer when possible and
 * falls back to drawing the section geometry directly.
 */
public final class SodiumCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set by the first ensureInitialized call whatever its outcome, so binding is attempted only
     * once per class load.
     */
    private static boolean initialized;
    /**
     * Records that binding failed or Sodium classes were missing; once set it is never cleared, so
     * every later cascade returns false at once.
     */
    private static boolean unavailable;
    /**
     * Shared by every warnOnce message, so only the first warning of any kind is ever logged, not
     * one per message.
     */
    private static boolean warned;
    /**
     * Null until isLoaded first asks the Fabric loader; the answer is cached after that.
     */
    private static Boolean sodiumLoaded;
    /**
     * True on a thread only while renderShadowCascade runs on it, fallback included; cleared in a
     * finally block so an exception cannot leave it set.
     */
    private static final ThreadLocal<Boolean> RENDERING_SHADOW_CASCADE = ThreadLocal.withInitial(() -> false);

    /**
     * Sodium terrain shadows can be turned off through system properties.
     */
    private static final boolean TERRAIN_SHADOWS_ENABLED =
        Boolean.parseBoolean(System.getProperty("ferium.sodiumTerrainShadows", "true"))
            && !Boolean.getBoolean("ferium.disableSodiumTerrainShadows");

    /**
     * Reflective handles, all assigned by ensureInitialized; the render methods invoke them
     * without null checks, which holds because they only run after ensureInitialized returned
     * true.
     */
    private static Method instanceNullableMethod;
    private static Method renderLayerMethod;
    private static Method sodiumOptionsMethod;
    private static Method getRenderListsMethod;
    private static Method renderListIteratorMethod;
    private static Method getRegionMethod;
    private static Method getChunkRendererMethod;
    private static Method uniformUpdateMethod;
    private static Method uniformBufferMethod;
    private static Method sectionTimeInfoMethod;
    private static Method chunkRendererRenderMethod;
    private static Method renderRegionGetStorageMethod;
    private static Method renderRegionGetResourcesMethod;
    private static Method renderRegionGetOriginXMethod;
    private static Method renderRegionGetOriginYMethod;
    private static Method renderRegionGetOriginZMethod;
    private static Method renderRegionGetCreationTimeMethod;
    private static Method renderRegionGetIdMethod;
    private static Method resourcesGetGeometryBufferMethod;
    private static Method resourcesGetIndexBufferMethod;
    private static Method sectionDataGetDataPointerMethod;
    private static Method unsafeGetBaseElementMethod;
    private static Method unsafeGetBaseVertexMethod;
    private static Method unsafeGetFacingListMethod;
    private static Method unsafeGetSliceMaskMethod;
    private static Method unsafeGetVertexCountMethod;
    private static Method unsafeIsLocalIndexMethod;
    private static Method drawContextCreateMethod;
    private static Method drawContextSetContextMethod;
    private static Method drawContextUpdateDataMethod;
    private static Method drawContextEndDrawMethod;
    private static Method drawContextDeleteMethod;
    private static Method multiDrawBatchNewBatchMethod;
    private static Method multiDrawBatchIsEmptyMethod;
    private static Method multiDrawBatchGetIndexBufferSizeMethod;
    private static Method multiDrawBatchDrawMethod;
    private static Method multiDrawBatchDeleteMethod;
    private static Method fillCommandBufferMethod;
    private static Method sharedIndexEnsureCapacityMethod;
    private static Method sharedIndexGetBufferObjectMethod;
    private static Method renderSectionIsBuiltMethod;
    private static Method renderSectionOriginXMethod;
    private static Method renderSectionOriginYMethod;
    private static Method renderSectionOriginZMethod;
    private static Method renderSectionRegionMethod;
    private static Method renderSectionIndexMethod;
    private static Method chunkRenderListAddMethod;
    private static Method clearCachedBatchForMethod;
    /**
     * Field handles for private Sodium state are made accessible at binding time; instance fields
     * are read from objects passed in, static ones with a null target.
     */
    private static Field lastFogParametersField;
    private static Field programsField;
    private static Field sharedIndexBufferField;
    private static Field shaderChunkRendererBindGroupField;
    private static Field renderSectionManagerField;
    private static Field uniformBufferManagerField;
    private static Field uniformHasUpdatedThisFrameField;
    private static Field sectionByPositionField;
    private static Field performanceSettingsField;
    private static Field useBlockFaceCullingField;
    /**
     * Constructors for Sodium's matrix holder, camera transform and per-region render list, used
     * to build the arguments the chunk renderer expects.
     */
    private static Constructor<?> chunkRenderMatricesCtor;
    private static Constructor<?> cameraTransformCtor;
    private static Constructor<?> chunkRenderListCtor;
    /**
     * Interface the render-list proxy implements, so the proxy can be passed where the chunk
     * renderer expects its iterable of lists.
     */
    private static Class<?> chunkRenderListIterableClass;
    /**
     * Values read from the SOLID and CUTOUT static fields; they key the program map, select
     * per-pass storage, and are compared by identity to tell the two layers apart.
     */
    private static Object defaultSolidPass;
    private static Object defaultCutoutPass;
    /**
     * Programs found in the program map after an official-path render, put back before the next
     * one; until the first such render finishes both are null and the pass entries are simply
     * absent while drawing.
     */
    private static Object shadowSolidProgram;
    private static Object shadowCutoutProgram;
    /**
     * Built together by ensureSodiumShadowPipelines; the direct path declines when either is still
     * null after that call.
     */
    private static RenderPipeline sodiumShadowPipeline;
    private static RenderPipeline sodiumShadowCutoutPipeline;
    /**
     * Read from the static BIND_GROUP field on first pipeline build and reused for both pipelines.
     */
    private static BindGroupLayout sodiumBindGroupLayout;
    /**
     * Read from the VERTEX_FORMAT field at binding time; it describes vertex binding 0, the same
     * slot the direct path fills with each region's geometry buffer.
     */
    private static VertexFormat sodiumVertexFormat;
    /**
     * Number of facing slots per section, from the COUNT field; buildSharedDrawCommands loops one
     * step past it to flush the last run.
     */
    private static int modelQuadFacingCount;
    /**
     * One-shot flags so each debug message is logged at most once per class load.
     */
    private static boolean loggedSolidShadowStats;
    private static boolean loggedCutoutShadowStats;
    private static boolean loggedOfficialShadowRenderer;
    private static boolean loggedShadowFragmentSelection;

    /**
     * Holds only static state and is never instantiated.
     */
    private SodiumCompat() {
    }

    /**
     * Returns true when the cascade was handled, including when no section touches it; returns
     * false when Sodium is unbound, no renderer or fog parameters exist yet, the direct path
     * declines, or anything throws, the first such throw being logged.
     */
    public static boolean renderShadowCascade(ShadowEngine shadow, int cascadeIdx, GpuSampler sampler) {
        if (!ensureInitialized()) return false;
        RENDERING_SHADOW_CASCADE.set(true);
        try {
            // Static call; a null result means no Sodium world renderer exists at the moment, so
            // the cascade is left to other code.
            Object renderer = instanceNullableMethod.invoke(null);
            if (renderer == null) return false;

            // Both paths pass these to the uniform update, so without them the cascade is skipped
            // rather than drawn with missing fog data.
            Object fogParameters = lastFogParametersField.get(renderer);
            if (fogParameters == null) return false;

            // The cascade's camera-relative projection-view goes in the projection slot;
            // the model-view stays identity.
            Matrix4f projection = shadow.getCameraRelativeProjViewMatrix(cascadeIdx);
            Matrix4f modelView = new Matrix4f();
            // One matrix holder serves both paths, so a failed official attempt and the fallback
            // render with identical matrices.
            Object matrices = chunkRenderMatricesCtor.newInstance(projection, modelView);

            try {
                // A false result here is not a failure; control drops through to the direct path
                // below.
                if (renderWithShadowProgramCache(renderer, matrices, fogParameters, shadow, cascadeIdx, sampler)) {
                    return true;
                }
            } catch (Throwable officialPathFailure) {
                // Fall back to drawing the sections directly.
                LOGGER.warn("[Ferium] Sodium official shadow path failed, trying direct fallback", officialPathFailure);
            }

            // Reached after the official path returned false or threw; its own failures propagate
            // to the outer catch.
            return renderDirectShadowPass(renderer, matrices, fogParameters, shadow, cascadeIdx, sampler);
        } catch (Throwable t) {
            // Reflection errors and render failures alike end here; the cascade is reported as not
            // drawn.
            warnOnce("Failed to render Sodium chunks into Ferium shadow map", t);
            return false;
        } finally {
            RENDERING_SHADOW_CASCADE.set(false);
        }
    }

    /**
     * Logs once that the Sodium shadow fragment shader has been selected.
     */
    public static void onShadowFragmentSelected() {
        // The flag guard makes repeated calls cost a single field read after the first.
        if (!loggedShadowFragmentSelection) {
            loggedShadowFragmentSelection = true;
            LOGGER.debug("[Ferium] Sodium shadow fragment with atlas alpha testing is active.");
        }
    }

    /**
     * Draws both terrain layers with Ferium-built pipelines in one render pass on a fresh command
     * encoder, returning true only if at least one indexed draw was issued or no section touches
     * the cascade.
     */
    private static boolean renderDirectShadowPass(Object renderer,
                                                  Object matrices,
                                                  Object fogParameters,
                                                  ShadowEngine shadow,
                                                  int cascadeIdx,
                                                  GpuSampler sampler) throws ReflectiveOperationException {
        Object renderSectionManager = renderSectionManagerField.get(renderer);
        Object uniformBufferManager = uniformBufferManagerField.get(renderer);
        if (renderSectionManager == null || uniformBufferManager == null) return false;

        // The same section gathering as the official path; when that path already failed it is
        // done a second time for this cascade.
        ShadowRenderLists shadowRenderLists = buildShadowRenderLists(renderSectionManager, shadow, cascadeIdx);
        // No intersecting sections counts as success, so no pipelines are built and no uniforms
        // touched.
        if (shadowRenderLists.isEmpty()) return true;

        // Builds the pipelines on first use; later calls return early once both exist.
        ensureSodiumShadowPipelines();
        if (sodiumShadowPipeline == null || sodiumShadowCutoutPipeline == null) return false;

        // Tracks whether Sodium's uniform state was actually overwritten, so the finally block
        // only resets the update flag in that case.
        boolean shadowGlobalsUploaded = false;
        try {
            // Loads the cascade matrices and fog into Sodium's uniform buffers, which are then
            // bound directly as u_Globals and u_SectionTimeInfo.
            uniformUpdateMethod.invoke(uniformBufferManager, matrices, fogParameters);
            shadowGlobalsUploaded = true;

            GpuBuffer globals = (GpuBuffer) uniformBufferMethod.invoke(uniformBufferManager);
            GpuBuffer sectionTimeInfo = (GpuBuffer) sectionTimeInfoMethod.invoke(uniformBufferManager);
            // Missing buffers mean there is nothing valid to bind, so the pass is declined and the
            // caller returns false.
            if (globals == null || sectionTimeInfo == null) return false;

            Object chunkRenderer = getChunkRendererMethod.invoke(renderSectionManager);
            // The shared quad index buffer supplies the indices for every region; without it no
            // draw can be issued.
            Object sharedIndexBuffer = sharedIndexBufferField.get(chunkRenderer);
            if (sharedIndexBuffer == null) return false;

            RenderTarget target = shadow.getShadowTarget(cascadeIdx);
            // A fresh encoder per cascade keeps these commands apart from any other encoder and is
            // submitted once below.
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            try {
                // The pass writes the cascade's own colour and depth attachments over the full
                // width and height of the target.
                RenderPassDescriptor passDescriptor = RenderPassDescriptor.create(() -> "Ferium Sodium Shadow Pass")
                    .withColorAttachment(target.getColorTextureView())
                    .withDepthAttachment(target.getDepthTextureView(), OptionalDouble.empty())
                    .withRenderArea(new RenderPass.RenderArea(0, 0, target.width, target.height));

                // Stays false when every region was skipped, which makes the caller report the
                // cascade as not drawn.
                boolean drewAny = false;
                // The pass is closed by try-with-resources before the encoder is submitted in the
                // finally block.
                try (RenderPass renderPass = encoder.createRenderPass(passDescriptor)) {
                    // Solid layer first, then cutout; the |= keeps both calls running even after
                    // the first one drew.
                    drewAny |= drawSodiumShadowLayer(renderPass, shadowRenderLists, defaultSolidPass, sodiumShadowPipeline, shadow, sharedIndexBuffer, globals, sectionTimeInfo, sampler);
                    drewAny |= drawSodiumShadowLayer(renderPass, shadowRenderLists, defaultCutoutPass, sodiumShadowCutoutPipeline, shadow, sharedIndexBuffer, globals, sectionTimeInfo, sampler);
                }
                return drewAny;
            } finally {
                // Submitted even when drawing throws, so recorded work is not left pending on the
                // encoder.
                encoder.submit();
            }
        } finally {
            // Reset even on an early return or exception, but only after the update call above
            // actually succeeded.
            if (shadowGlobalsUploaded && uniformHasUpdatedThisFrameField != null) {
                // Let Sodium upload its own globals again this frame.
                uniformHasUpdatedThisFrameField.setBoolean(uniformBufferManager, false);
            }
        }
    }

    /**
     * Binds the pipeline and shared resources once, then per region binds geometry, index buffer
     * and push constants before issuing that region's draws; returns true if any draw was issued.
     */
    private static boolean drawSodiumShadowLayer(RenderPass renderPass,
                                                 ShadowRenderLists shadowRenderLists,
                                                 Object terrainPass,
                                                 RenderPipeline pipeline,
                                                 ShadowEngine shadow,
                                                 Object sharedIndexBuffer,
                                                 GpuBuffer globals,
                                                 GpuBuffer sectionTimeInfo,
                                                 GpuSampler sampler) throws ReflectiveOperationException {
        renderPass.setPipeline(pipeline);
        bindSodiumShadowResources(renderPass, globals, sectionTimeInfo, sampler);

        boolean drewAny = false;
        int commandCount = 0;
        int regionCount = 0;
        int skippedLocalIndexSections = 0;
        // Regions whose storage for this pass, device resources or geometry buffer is missing are
        // skipped without stopping the loop.
        for (ShadowRegionList regionList : shadowRenderLists.regions) {
            Object region = regionList.region;
            if (region == null) continue;
            // Storage is per pass, so the same region yields different section data for the solid
            // and cutout layers.
            Object storage = renderRegionGetStorageMethod.invoke(region, terrainPass);
            Object resources = renderRegionGetResourcesMethod.invoke(region);
            if (storage == null || resources == null) continue;

            GpuBuffer geometryBuffer = (GpuBuffer) resourcesGetGeometryBufferMethod.invoke(resources);
            if (geometryBuffer == null) continue;

            // Single-element array used as an out-parameter so the builder can report how many
            // local-index sections it skipped.
            int[] buildStats = new int[1];
            List<DrawCommand> commands = buildSharedDrawCommands(storage, regionList.sectionIndices, buildStats);
            skippedLocalIndexSections += buildStats[0];
            if (commands.isEmpty()) continue;
            commandCount += commands.size();
            regionCount++;

            // Starts at 1 so the capacity request is never zero; for draws of 6 and 36 indices the
            // request is 36.
            int maxIndexCount = 1;
            for (DrawCommand command : commands) {
                if (command.indexCount > maxIndexCount) {
                    maxIndexCount = command.indexCount;
                }
            }
            // The shared index buffer is grown before its buffer object is fetched, since growing
            // it may return a different object.
            sharedIndexEnsureCapacityMethod.invoke(sharedIndexBuffer, maxIndexCount);
            GpuBuffer indexBuffer = (GpuBuffer) sharedIndexGetBufferObjectMethod.invoke(sharedIndexBuffer);
            if (indexBuffer == null) continue;

            // Index and vertex buffers are rebound for each region because each region has its own
            // geometry buffer.
            renderPass.setIndexBuffer(indexBuffer, IndexType.INT);
            renderPass.setVertexBuffer(0, geometryBuffer.slice());
            // Region origin and id are vertex push constants, so they must be recorded before this
            // region's draws and after the pipeline is set.
            pushSodiumRegionConstants(renderPass, region, shadow);
            for (DrawCommand command : commands) {
                // One instance per command; baseVertex selects the run's first vertex inside the
                // region geometry buffer.
                renderPass.drawIndexed(command.indexCount, 1, command.firstIndex, command.baseVertex, 0);
                drewAny = true;
            }
        }
        // Identity comparison with the cutout pass decides which stats flag and label apply.
        boolean cutout = terrainPass == defaultCutoutPass;
        // Logs the first solid and the first cutout layer once each, with the counts of that call
        // only.
        if ((cutout && !loggedCutoutShadowStats) || (!cutout && !loggedSolidShadowStats)) {
            LOGGER.debug("[Ferium] Sodium {} shadow layer: {} draw commands across {} regions, {} local-index sections skipped",
                cutout ? "cutout" : "solid", commandCount, regionCount, skippedLocalIndexSections);
            if (cutout) {
                loggedCutoutShadowStats = true;
            } else {
                loggedSolidShadowStats = true;
            }
        }
        return drewAny;
    }

    /**
     * Turns each section's packed data into draw commands covering only the facing slots whose
     * facing bit is set in the slice mask. Consecutive visible slots merge into one command;
     * hidden slots with vertices advance the vertex cursor without drawing. Example, base vertex
     * 100 with slots of 8 visible, 4 hidden and 12 visible vertices: the hidden slot flushes 8
     * vertices at 100 and moves the cursor to 112, and the final extra step flushes 12 at 112,
     * giving commands of 12 and 18 indices.
     */
    private static List<DrawCommand> buildSharedDrawCommands(Object storage,
                                                             List<Integer> sectionIndices,
                                                             int[] buildStats) throws ReflectiveOperationException {
        List<DrawCommand> commands = new ArrayList<>();
        for (int sectionIndex : sectionIndices) {
            // A zero pointer means the storage holds no data for that section.
            long data = (Long) sectionDataGetDataPointerMethod.invoke(storage, sectionIndex);
            if (data == 0L) continue;
            // Sections using local indices are not drawn by this path; they are only counted for
            // the debug log.
            if ((Boolean) unsafeIsLocalIndexMethod.invoke(null, data)) {
                buildStats[0]++;
                continue;
            }

            // An empty mask means no facing of the section is visible, so it contributes nothing.
            int visibleMask = (Integer) unsafeGetSliceMaskMethod.invoke(null, data);
            if (visibleMask == 0) continue;

            long baseElement = (Long) unsafeGetBaseElementMethod.invoke(null, data);
            long facingList = (Long) unsafeGetFacingListMethod.invoke(null, data);
            long baseVertex = (Long) unsafeGetBaseVertexMethod.invoke(null, data);
            long pendingVertexCount = 0L;
            long drawBaseVertex = baseVertex;
            boolean previousVisible = false;

            // The extra step at facing == count is never visible and has zero vertices, so it acts
            // purely as the flush for a run still open at the end.
            for (int facing = 0; facing <= modelQuadFacingCount; facing++) {
                boolean visible = false;
                long vertexCount = 0L;
                if (facing < modelQuadFacingCount) {
                    vertexCount = (Long) unsafeGetVertexCountMethod.invoke(null, data, facing);
                    if (vertexCount > 0L) {
                        // Byte facing of the facing list names the actual facing stored in that
                        // slot, and that facing's bit in the mask decides visibility.
                        int actualFacing = (int) ((facingList >>> (facing * 8)) & 0xFFL);
                        visible = ((visibleMask >>> actualFacing) & 0x1) != 0;
                    }
                }

                if (visible) {
                    pendingVertexCount += vertexCount;
                } else {
                    if (previousVisible) {
                        // An empty slot inside a visible run is skipped without touching
                        // previousVisible, so the run continues across it instead of being split.
                        if (facing < modelQuadFacingCount && vertexCount == 0L) {
                            continue;
                        }
                        // Flushes the pending run at its starting vertex, then moves the cursor
                        // past it.
                        addSharedDrawCommand(commands, pendingVertexCount, drawBaseVertex, baseElement);
                        drawBaseVertex += pendingVertexCount;
                        pendingVertexCount = 0L;
                    }
                    // Vertices of a hidden slot are stepped over so the next run starts at the
                    // right place.
                    drawBaseVertex += vertexCount;
                }
                previousVisible = visible;
            }
        }
        return commands;
    }

    /**
     * Converts a vertex run into a quad-indexed draw: 4 vertices per quad and 6 indices per quad,
     * so 12 vertices give 18 indices. Counts below 4 round down to zero quads and yield no
     * command.
     */
    private static void addSharedDrawCommand(List<DrawCommand> commands, long vertexCount, long baseVertex, long baseElement) {
        if (vertexCount <= 0L) return;
        long indexCount = (vertexCount >>> 2) * 6L;
        // Values that do not fit in an int are dropped rather than truncated into wrong offsets.
        if (indexCount <= 0L || indexCount > Integer.MAX_VALUE || baseVertex > Integer.MAX_VALUE || baseElement > Integer.MAX_VALUE) {
            return;
        }
        commands.add(new DrawCommand((int) indexCount, (int) baseVertex, (int) baseElement));
    }

    /**
     * Binds the uniform buffers and the lightmap and block atlas textures under the names the
     * Sodium block shaders use.
     */
    private static void bindSodiumShadowResources(RenderPass renderPass,
                                                  GpuBuffer globals,
                                                  GpuBuffer sectionTimeInfo,
                                                  GpuSampler sampler) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractTexture blockAtlas = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        GpuTextureView blockAtlasView = blockAtlas.getTextureView();
        GpuTextureView lightmap = minecraft.gameRenderer.lightmap();
        // Falls back to the block atlas view so the lightmap binding is never empty.
        if (lightmap == null) lightmap = blockAtlasView;

        renderPass.setUniform("u_Globals", globals);
        renderPass.setUniform("u_SectionTimeInfo", sectionTimeInfo);
        // The lightmap always gets a linear clamp-to-edge sampler from the shared cache.
        renderPass.bindTexture("u_LightTex", lightmap, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        GpuSampler blockAtlasSampler = blockAtlas.getSampler();
        // Prefers the atlas's own sampler and uses the caller's sampler only when the atlas has
        // none.
        renderPass.bindTexture("u_BlockTex", blockAtlasView, blockAtlasSampler != null ? blockAtlasSampler : sampler);
    }

    /**
     * Writes 20 bytes of per-region vertex push constants straight into the Vulkan command buffer
     * behind the render pass; returns without writing anything unless the pass is backed by a
     * Vulkan pass with a pipeline and command buffer.
     */
    private static void pushSodiumRegionConstants(RenderPass renderPass, Object region, ShadowEngine shadow) throws ReflectiveOperationException {
        if (!(renderPass instanceof RenderPassAccessor renderPassAccessor)) return;
        Object backend = renderPassAccessor.ferium$getBackend();
        if (!(backend instanceof VulkanRenderPass) || !(backend instanceof VulkanRenderPassAccessor vulkanPass)) return;

        VulkanRenderPipeline pipeline = vulkanPass.ferium$getPipeline();
        VkCommandBuffer commandBuffer = vulkanPass.ferium$getCommandBuffer();
        if (pipeline == null || commandBuffer == null) return;

        double cameraX = shadow.getCameraWorldX();
        double cameraY = shadow.getCameraWorldY();
        double cameraZ = shadow.getCameraWorldZ();
        // The int cast truncates toward zero, so for a camera at -3.7 the integer part is -3 and
        // the fraction is -0.7.
        int intX = (int) cameraX;
        int intY = (int) cameraY;
        int intZ = (int) cameraZ;
        // The fraction is rounded so the float offsets below lose precision in a fixed step rather
        // than with the size of the coordinate.
        float fracX = fractionalCamera(cameraX, intX);
        float fracY = fractionalCamera(cameraY, intY);
        float fracZ = fractionalCamera(cameraZ, intZ);

        // Region origin relative to the camera, with the camera split into integer and fractional parts.
        float offsetX = ((Integer) renderRegionGetOriginXMethod.invoke(region)) - intX - fracX;
        float offsetY = ((Integer) renderRegionGetOriginYMethod.invoke(region)) - intY - fracY;
        float offsetZ = ((Integer) renderRegionGetOriginZMethod.invoke(region)) - intZ - fracZ;

        long creationTime = (Long) renderRegionGetCreationTimeMethod.invoke(region);
        // Milliseconds since the region's creation time, clamped so a very old or future creation
        // time still fits in an int.
        int currentTime = clampLongToInt(System.currentTimeMillis() - creationTime);
        int regionId = (Integer) renderRegionGetIdMethod.invoke(region);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Layout: three floats for the offset at bytes 0, 4 and 8, the elapsed time at 12 and
            // the region id at 16, matching the 20-byte push at offset 0.
            long data = stack.nmalloc(20);
            MemoryUtil.memPutFloat(data, offsetX);
            MemoryUtil.memPutFloat(data + 4L, offsetY);
            MemoryUtil.memPutFloat(data + 8L, offsetZ);
            MemoryUtil.memPutInt(data + 12L, currentTime);
            MemoryUtil.memPutInt(data + 16L, regionId);
            VK13.nvkCmdPushConstants(
                commandBuffer,
                pipeline.pipelineLayout(),
                VK13.VK_SHADER_STAGE_VERTEX_BIT,
                0,
                20,
                data
            );
        }
    }

    /**
     * Adding and subtracting 128 with the fraction's sign forces float rounding at the spacing of
     * values near 128, which is 2^-16, so the fraction comes back as a multiple of 1/65536; for
     * -0.7 the same happens with -128.
     */
    private static float fractionalCamera(double value, int integral) {
        float fraction = (float) (value - integral);
        float precision = Math.copySign(128.0f, fraction);
        return fraction + precision - precision;
    }

    /**
     * Saturates instead of wrapping, so an overflowing difference becomes Integer.MAX_VALUE or
     * Integer.MIN_VALUE rather than a value of the wrong sign.
     */
    private static int clampLongToInt(long value) {
        if (value > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (value < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) value;
    }

    /**
     * Builds both pipelines only while either is missing, so a partial earlier build is redone as
     * a pair.
     */
    private static void ensureSodiumShadowPipelines() throws ReflectiveOperationException {
        if (sodiumShadowPipeline != null && sodiumShadowCutoutPipeline != null) return;
        // Initialised first because the pipelines read VulkanShadowPassManager.shadowDepthState
        // when they are built.
        VulkanShadowPassManager.init();
        if (sodiumBindGroupLayout == null) {
            sodiumBindGroupLayout = (BindGroupLayout) shaderChunkRendererBindGroupField.get(null);
        }
        // The two pipelines differ only in location and the ALPHA_CUTOUT define: 0.0 for solid,
        // 0.5 for cutout.
        sodiumShadowPipeline = createSodiumShadowPipeline("ferium:pipeline/sodium_shadow", 0.0f);
        sodiumShadowCutoutPipeline = createSodiumShadowPipeline("ferium:pipeline/sodium_shadow_cutout", 0.5f);
    }

    /**
     * Combines Sodium's opaque block vertex shader with the ferium shadow fragment shader, quad
     * topology, no face culling, the shared shadow depth state and the shader defines.
     */
    private static RenderPipeline createSodiumShadowPipeline(String location, float alphaCutoff) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
            .withLocation(Identifier.parse(location))
            .withVertexShader(Identifier.parse("sodium:blocks/block_layer_opaque"))
            .withFragmentShader(Identifier.parse("sodium:blocks/ferium_shadow_layer"))
            .withVertexBinding(0, sodiumVertexFormat)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(VulkanShadowPassManager.shadowDepthState)
            .withCull(false)
            .withBindGroupLayout(sodiumBindGroupLayout)
            .withShaderDefine("USE_VERTEX_COMPRESSION")
            .withShaderDefine("USE_FOG")
            .withShaderDefine("FERIUM_SHADOW_PASS")
            .withShaderDefine("ALPHA_CUTOUT", alphaCutoff);
        return builder.build();
    }

    /**
     * Changes the cascade depth image's layout for shader reads, through the Vulkan encoder's
     * command buffer; it returns silently when the encoder or texture is not Vulkan-backed and
     * only logs failures.
     */
    private static void transitionShadowDepthForSampling(CommandEncoder encoder, RenderTarget target) {
        try {
            if (!(encoder instanceof CommandEncoderAccessor commandEncoderAccessor)) return;
            Object backend = commandEncoderAccessor.getBackend();
            if (!(backend instanceof VulkanCommandEncoder vulkanEncoder)) return;
            if (!(target.getDepthTexture() instanceof VulkanGpuTexture depthTexture)) return;

            VkCommandBuffer commandBuffer = ((VulkanCommandEncoderAccessor) vulkanEncoder).getOrCreateCommandBuffer();
            // Layouts, access masks and pipeline stages for the depth image after the shadow writes.
            VulkanShadowPassManager.transitionImageLayout(
                commandBuffer,
                depthTexture.vkImage(),
                VK13.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL,
                VK13.VK_IMAGE_LAYOUT_GENERAL,
                VK13.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT,
                VK13.VK_ACCESS_SHADER_READ_BIT,
                VK13.VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT | VK13.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT,
                VK13.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT
            );
        } catch (Throwable t) {
            warnOnce("Failed to transition Sodium shadow depth for sampling", t);
        }
    }

    /**
     * Renders both layers through Sodium's own chunk renderer with a proxy list of shadow regions,
     * temporarily changing the static program map, face culling and per-region cached batches, and
     * restoring all of them in the finally block. Returns true when drawn or when no section
     * touches the cascade; exceptions reach the caller.
     */
    private static boolean renderWithShadowProgramCache(Object renderer,
                                                        Object matrices,
                                                        Object fogParameters,
                                                        ShadowEngine shadow,
                                                        int cascadeIdx,
                                                        GpuSampler sampler) throws ReflectiveOperationException {
        Object renderSectionManager = renderSectionManagerField.get(renderer);
        Object uniformBufferManager = uniformBufferManagerField.get(renderer);
        if (renderSectionManager == null || uniformBufferManager == null) return false;

        ShadowRenderLists shadowRenderLists = buildShadowRenderLists(renderSectionManager, shadow, cascadeIdx);
        // Returning before any global state changes means an empty cascade leaves Sodium
        // untouched.
        if (shadowRenderLists.isEmpty()) return true;

        @SuppressWarnings("unchecked")
        Map<Object, Object> programs = (Map<Object, Object>) programsField.get(null);
        // The camera's programs are taken out now and put back in the finally block.
        Object previousSolid = programs.remove(defaultSolidPass);
        Object previousCutout = programs.remove(defaultCutoutPass);
        Object performanceSettings = performanceSettings();
        // Stays false when the settings cannot be read; the restore below is skipped in that case
        // anyway.
        boolean previousFaceCulling = performanceSettings != null
            && useBlockFaceCullingField.getBoolean(performanceSettings);

        // Reinstates the programs cached from the previous shadow render; on the first call the
        // entries stay absent.
        if (shadowSolidProgram != null) programs.put(defaultSolidPass, shadowSolidProgram);
        if (shadowCutoutProgram != null) programs.put(defaultCutoutPass, shadowCutoutProgram);

        try {
            // Cleared before drawing so no batch cached for the camera view is reused with the
            // shadow lists, and cleared again afterwards for the reverse.
            clearTerrainBatchCaches(shadowRenderLists.lists);
            if (performanceSettings != null) {
                // Block face culling is switched off while rendering the shadow layers.
                useBlockFaceCullingField.setBoolean(performanceSettings, false);
            }
            // Solid layer first, then cutout, each through renderShadowLayer with the same proxy.
            renderShadowLayer(renderSectionManager, uniformBufferManager, matrices, shadowRenderLists.proxy, defaultSolidPass, fogParameters, shadow, sampler);
            renderShadowLayer(renderSectionManager, uniformBufferManager, matrices, shadowRenderLists.proxy, defaultCutoutPass, fogParameters, shadow, sampler);
            if (!loggedOfficialShadowRenderer) {
                loggedOfficialShadowRenderer = true;
                LOGGER.debug("[Ferium] Sodium official chunk renderer is active for block shadows.");
            }
            // Whatever the map holds for each pass after rendering is kept as the shadow program
            // for the next call.
            shadowSolidProgram = programs.get(defaultSolidPass);
            shadowCutoutProgram = programs.get(defaultCutoutPass);
            return true;
        } finally {
            if (uniformHasUpdatedThisFrameField != null) {
                // Let Sodium upload its own globals again this frame.
                uniformHasUpdatedThisFrameField.setBoolean(uniformBufferManager, false);
            }
            // Restores the face-culling option as it was before, even when rendering threw.
            if (performanceSettings != null) {
                useBlockFaceCullingField.setBoolean(performanceSettings, previousFaceCulling);
            }
            clearTerrainBatchCaches(shadowRenderLists.lists);
            // Shadow entries are removed before restoring, so a pass that had no camera program
            // ends with no entry at all.
            programs.remove(defaultSolidPass);
            programs.remove(defaultCutoutPass);
            if (previousSolid != null) programs.put(defaultSolidPass, previousSolid);
            if (previousCutout != null) programs.put(defaultCutoutPass, previousCutout);
        }
    }

    /**
     * Uploads the cascade uniforms and invokes the chunk renderer once for one terrain pass at the
     * shadow camera's world position.
     */
    private static void renderShadowLayer(Object renderSectionManager,
                                          Object uniformBufferManager,
                                          Object matrices,
                                          Object renderLists,
                                          Object terrainPass,
                                          Object fogParameters,
                                          ShadowEngine shadow,
                                          GpuSampler sampler) throws ReflectiveOperationException {
        // Uploaded before each layer, so every chunk renderer call reads the cascade matrices
        // whatever the previous call left.
        uniformUpdateMethod.invoke(uniformBufferManager, matrices, fogParameters);

        Object cameraTransform = cameraTransformCtor.newInstance(
            shadow.getCameraWorldX(), shadow.getCameraWorldY(), shadow.getCameraWorldZ());
        AbstractTexture blockAtlas = Minecraft.getInstance().getTextureManager()
            .getTexture(TextureAtlas.LOCATION_BLOCKS);
        GpuSampler blockAtlasSampler = blockAtlas.getSampler();
        Object chunkRenderer = getChunkRendererMethod.invoke(renderSectionManager);
        // Uses the same sampler preference as the direct path and passes the uniform and section
        // time buffers freshly read from the manager.
        chunkRendererRenderMethod.invoke(chunkRenderer, matrices, renderLists, terrainPass, cameraTransform, fogParameters, false, blockAtlasSampler != null ? blockAtlasSampler : sampler, uniformBufferMethod.invoke(uniformBufferManager), sectionTimeInfoMethod.invoke(uniformBufferManager));
    }

    /**
     * Returns null when Sodium's options are not available, which makes the caller skip the
     * face-culling change.
     */
    private static Object performanceSettings() throws ReflectiveOperationException {
        Object options = sodiumOptionsMethod.invoke(null);
        return options != null ? performanceSettingsField.get(options) : null;
    }

    /**
     * Regions are deduplicated by identity, so each region's solid and cutout batches are cleared
     * once even if several lists share it.
     */
    private static void clearTerrainBatchCaches(List<Object> renderLists) throws ReflectiveOperationException {
        Set<Object> regions = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object renderList : renderLists) {
            Object region = getRegionMethod.invoke(renderList);
            if (region != null && regions.add(region)) {
                clearCachedBatchForMethod.invoke(region, defaultSolidPass);
                clearCachedBatchForMethod.invoke(region, defaultCutoutPass);
            }
        }
    }

    /**
     * Groups every built section whose 16-block box meets the cascade by region, filling both a
     * Sodium render list and a plain index list per region; returns an empty result if the section
     * map is not a Map.
     */
    private static ShadowRenderLists buildShadowRenderLists(Object renderSectionManager,
                                                            ShadowEngine shadow,
                                                            int cascadeIdx) throws ReflectiveOperationException {
        Object sectionMap = sectionByPositionField.get(renderSectionManager);
        if (!(sectionMap instanceof Map<?, ?> map)) return ShadowRenderLists.empty();

        // Identity keys group sections by region object; the list order later follows this map's
        // iteration, which is unspecified.
        Map<Object, RegionAccumulator> byRegion = new IdentityHashMap<>();
        for (Object section : map.values()) {
            if (section == null) continue;
            // Unbuilt sections are skipped before the box test.
            if (!((Boolean) renderSectionIsBuiltMethod.invoke(section))) continue;

            int x = (Integer) renderSectionOriginXMethod.invoke(section);
            int y = (Integer) renderSectionOriginYMethod.invoke(section);
            int z = (Integer) renderSectionOriginZMethod.invoke(section);
            // A section's box spans 16 blocks on each axis from its origin, so origin (32, 64,
            // -16) gives (32..48, 64..80, -16..0).
            if (!shadow.intersects(new AABB(x, y, z, x + 16.0, y + 16.0, z + 16.0), cascadeIdx)) continue;

            Object region = renderSectionRegionMethod.invoke(section);
            if (region == null) continue;
            RegionAccumulator accumulator = byRegion.get(region);
            if (accumulator == null) {
                // Created on the first section of a region, together with the render list Sodium
                // will iterate.
                accumulator = new RegionAccumulator(region, chunkRenderListCtor.newInstance(region), new ArrayList<>());
                byRegion.put(region, accumulator);
            }
            int sectionIndex = (Integer) renderSectionIndexMethod.invoke(section);
            chunkRenderListAddMethod.invoke(accumulator.renderList, sectionIndex);
            // The same index goes into both lists so the official and direct paths see the same
            // sections.
            accumulator.sectionIndices.add(sectionIndex);
        }

        List<Object> lists = new ArrayList<>();
        List<ShadowRegionList> regions = new ArrayList<>();
        // Both output lists come from one loop, so index i of lists and of regions refers to the
        // same region.
        for (RegionAccumulator accumulator : byRegion.values()) {
            lists.add(accumulator.renderList);
            regions.add(new ShadowRegionList(accumulator.region, accumulator.renderList, accumulator.sectionIndices));
        }
        return new ShadowRenderLists(lists, createRenderListProxy(lists), regions);
    }

    /**
     * Builds an object implementing the Sodium list-iterable interface over the given lists. An
     * iterator call with a single true argument yields them in reverse order; otherwise in the
     * given order.
     */
    private static Object createRenderListProxy(List<Object> lists) {
        InvocationHandler handler = (proxy, method, args) -> {
            if ("iterator".equals(method.getName())) {
                // A reversed copy is used so the shared list itself is never reordered.
                if (args != null && args.length == 1 && Boolean.TRUE.equals(args[0])) {
                    var reversed = new ArrayList<>(lists);
                    Collections.reverse(reversed);
                    return reversed.iterator();
                }
                return lists.iterator();
            }
            if ("toString".equals(method.getName())) {
                return "FeriumShadowRenderLists[" + lists.size() + "]";
            }
            // Every other method of the interface returns null.
            return null;
        };
        // The proxy is defined with the interface's own class loader, so it matches the type the
        // chunk renderer method was bound with.
        return Proxy.newProxyInstance(
            chunkRenderListIterableClass.getClassLoader(),
            new Class<?>[]{chunkRenderListIterableClass},
            handler
        );
    }

    /**
     * Checks the Fabric loader only once; it does not bind any Sodium classes.
     */
    public static boolean isLoaded() {
        Boolean loaded = sodiumLoaded;
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("sodium");
            sodiumLoaded = loaded;
        }
        return loaded;
    }

    /**
     * Lets other code detect a cascade render on this thread while renderShadowCascade is running.
     */
    public static boolean isRenderingShadowCascade() {
        return RENDERING_SHADOW_CASCADE.get();
    }

    /**
     * Reads the value fixed at class load: disabled when ferium.sodiumTerrainShadows is any value
     * other than true ignoring case, or when ferium.disableSodiumTerrainShadows is true.
     */
    public static boolean shouldRenderTerrainShadows() {
        return TERRAIN_SHADOWS_ENABLED;
    }

    /**
     * Binds every reflective handle the render paths need on the first call and returns the cached
     * outcome afterwards; any missing class, member or failed field read marks Sodium unavailable
     * for the rest of the class load.
     */
    private static boolean ensureInitialized() {
        if (initialized) return !unavailable;
        initialized = true;

        try {
            // All classes are looked up first, so one missing class aborts before any handle is
            // assigned.
            Class<?> sodiumWorldRenderer = Class.forName("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer");
            Class<?> sodiumClientMod = Class.forName("net.caffeinemc.mods.sodium.client.SodiumClientMod");
            Class<?> sodiumOptions = Class.forName("net.caffeinemc.mods.sodium.client.gui.SodiumOptions");
            Class<?> sodiumPerformanceSettings = Class.forName("net.caffeinemc.mods.sodium.client.gui.SodiumOptions$PerformanceSettings");
            Class<?> shaderChunkRenderer = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer");
            Class<?> renderSectionManager = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager");
            Class<?> renderSection = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.RenderSection");
            Class<?> chunkRenderer = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderer");
            Class<?> defaultChunkRenderer = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer");
            Class<?> uniformBufferManager = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager");
            Class<?> chunkRenderMatrices = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices");
            Class<?> terrainRenderPass = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass");
            Class<?> defaultTerrainRenderPasses = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses");
            Class<?> fogParameters = Class.forName("net.caffeinemc.mods.sodium.client.util.FogParameters");
            Class<?> cameraTransform = Class.forName("net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform");
            Class<?> chunkRenderListIterable = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable");
            Class<?> chunkRenderList = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList");
            Class<?> renderRegion = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion");
            Class<?> renderRegionResources = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion$DeviceResources");
            Class<?> sectionRenderDataStorage = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage");
            Class<?> sectionRenderDataUnsafe = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe");
            Class<?> drawContext = Class.forName("net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext");
            Class<?> multiDrawBatch = Class.forName("net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch");
            Class<?> compactChunkVertex = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex");
            Class<?> modelQuadFacing = Class.forName("net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing");

            // Members are looked up with the exact parameter types the render code later passes,
            // so a signature mismatch fails here rather than mid-frame.
            instanceNullableMethod = sodiumWorldRenderer.getMethod("instanceNullable");
            sodiumOptionsMethod = sodiumClientMod.getMethod("options");
            chunkRenderMatricesCtor = chunkRenderMatrices.getConstructor(Matrix4fc.class, Matrix4fc.class);
            // Static field reads with a null target; the resulting pass objects are used as
            // identity keys everywhere below.
            defaultSolidPass = defaultTerrainRenderPasses.getField("SOLID").get(null);
            defaultCutoutPass = defaultTerrainRenderPasses.getField("CUTOUT").get(null);
            renderLayerMethod = sodiumWorldRenderer.getMethod(
                "renderLayer", chunkRenderMatrices, terrainRenderPass, double.class, double.class, double.class, fogParameters, GpuSampler.class);

            lastFogParametersField = sodiumWorldRenderer.getDeclaredField("lastFogParameters");
            lastFogParametersField.setAccessible(true);
            renderSectionManagerField = sodiumWorldRenderer.getDeclaredField("renderSectionManager");
            renderSectionManagerField.setAccessible(true);
            uniformBufferManagerField = sodiumWorldRenderer.getDeclaredField("uniformBufferManager");
            uniformBufferManagerField.setAccessible(true);
            uniformHasUpdatedThisFrameField = uniformBufferManager.getDeclaredField("hasUpdatedThisFrame");
            uniformHasUpdatedThisFrameField.setAccessible(true);
            sectionByPositionField = renderSectionManager.getDeclaredField("sectionByPosition");
            sectionByPositionField.setAccessible(true);
            performanceSettingsField = sodiumOptions.getField("performance");
            useBlockFaceCullingField = sodiumPerformanceSettings.getField("useBlockFaceCulling");
            programsField = shaderChunkRenderer.getDeclaredField("programs");
            programsField.setAccessible(true);
            shaderChunkRendererBindGroupField = shaderChunkRenderer.getField("BIND_GROUP");
            sharedIndexBufferField = defaultChunkRenderer.getDeclaredField("sharedIndexBuffer");
            sharedIndexBufferField.setAccessible(true);
            getRenderListsMethod = renderSectionManager.getMethod("getRenderLists");
            getChunkRendererMethod = renderSectionManager.getMethod("getChunkRenderer");
            uniformUpdateMethod = uniformBufferManager.getMethod("update", chunkRenderMatrices, fogParameters);
            uniformBufferMethod = uniformBufferManager.getMethod("getUniformBuffer");
            sectionTimeInfoMethod = uniformBufferManager.getMethod("getSectionTimeInfo");
            chunkRendererRenderMethod = chunkRenderer.getMethod(
                "render", chunkRenderMatrices, chunkRenderListIterable, terrainRenderPass, cameraTransform,
                fogParameters, boolean.class, GpuSampler.class, GpuBuffer.class, GpuBuffer.class);
            renderSectionIsBuiltMethod = renderSection.getMethod("isBuilt");
            renderSectionOriginXMethod = renderSection.getMethod("getOriginX");
            renderSectionOriginYMethod = renderSection.getMethod("getOriginY");
            renderSectionOriginZMethod = renderSection.getMethod("getOriginZ");
            renderSectionRegionMethod = renderSection.getMethod("getRegion");
            renderSectionIndexMethod = renderSection.getMethod("getSectionIndex");
            renderListIteratorMethod = chunkRenderListIterable.getMethod("iterator", boolean.class);
            getRegionMethod = chunkRenderList.getMethod("getRegion");
            chunkRenderListAddMethod = chunkRenderList.getMethod("add", int.class);
            cameraTransformCtor = cameraTransform.getConstructor(double.class, double.class, double.class);
            chunkRenderListCtor = chunkRenderList.getConstructor(renderRegion);
            chunkRenderListIterableClass = chunkRenderListIterable;
            clearCachedBatchForMethod = renderRegion.getMethod("clearCachedBatchFor", terrainRenderPass);
            renderRegionGetStorageMethod = renderRegion.getMethod("getStorage", terrainRenderPass);
            renderRegionGetResourcesMethod = renderRegion.getMethod("getResources");
            renderRegionGetOriginXMethod = renderRegion.getMethod("getOriginX");
            renderRegionGetOriginYMethod = renderRegion.getMethod("getOriginY");
            renderRegionGetOriginZMethod = renderRegion.getMethod("getOriginZ");
            renderRegionGetCreationTimeMethod = renderRegion.getMethod("getCreationTime");
            renderRegionGetIdMethod = renderRegion.getMethod("getId");
            resourcesGetGeometryBufferMethod = renderRegionResources.getMethod("getGeometryBuffer");
            resourcesGetIndexBufferMethod = renderRegionResources.getMethod("getIndexBuffer");
            sectionDataGetDataPointerMethod = sectionRenderDataStorage.getMethod("getDataPointer", int.class);
            unsafeGetBaseElementMethod = sectionRenderDataUnsafe.getMethod("getBaseElement", long.class);
            unsafeGetBaseVertexMethod = sectionRenderDataUnsafe.getMethod("getBaseVertex", long.class);
            unsafeGetFacingListMethod = sectionRenderDataUnsafe.getMethod("getFacingList", long.class);
            unsafeGetSliceMaskMethod = sectionRenderDataUnsafe.getMethod("getSliceMask", long.class);
            unsafeGetVertexCountMethod = sectionRenderDataUnsafe.getMethod("getVertexCount", long.class, int.class);
            unsafeIsLocalIndexMethod = sectionRenderDataUnsafe.getMethod("isLocalIndex", long.class);
            drawContextCreateMethod = drawContext.getMethod("create");
            drawContextSetContextMethod = drawContext.getMethod("setContext", RenderPass.class, RenderPipeline.class);
            drawContextUpdateDataMethod = drawContext.getMethod("updateData", renderRegion, cameraTransform);
            drawContextEndDrawMethod = drawContext.getMethod("endDraw");
            drawContextDeleteMethod = drawContext.getMethod("delete");
            multiDrawBatchNewBatchMethod = multiDrawBatch.getMethod("newBatch", int.class);
            multiDrawBatchIsEmptyMethod = multiDrawBatch.getMethod("isEmpty");
            multiDrawBatchGetIndexBufferSizeMethod = multiDrawBatch.getMethod("getIndexBufferSize");
            multiDrawBatchDrawMethod = multiDrawBatch.getMethod("draw", drawContext);
            multiDrawBatchDeleteMethod = multiDrawBatch.getMethod("delete");
            fillCommandBufferMethod = defaultChunkRenderer.getDeclaredMethod(
                "fillCommandBuffer", multiDrawBatch, renderRegion, sectionRenderDataStorage, chunkRenderList,
                cameraTransform, terrainRenderPass, boolean.class, boolean.class);
            fillCommandBufferMethod.setAccessible(true);

            Class<?> sharedQuadIndexBuffer = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.SharedQuadIndexBuffer");
            sharedIndexEnsureCapacityMethod = sharedQuadIndexBuffer.getMethod("ensureCapacity", int.class);
            sharedIndexGetBufferObjectMethod = sharedQuadIndexBuffer.getMethod("getBufferObject");
            sodiumVertexFormat = (VertexFormat) compactChunkVertex.getField("VERTEX_FORMAT").get(null);
            modelQuadFacingCount = (Integer) modelQuadFacing.getField("COUNT").get(null);
        } catch (ClassNotFoundException e) {
            unavailable = true;
        } catch (Throwable t) {
            unavailable = true;
            warnOnce("Sodium was found, but Ferium could not bind its terrain renderer", t);
        }

        return !unavailable;
    }

    /**
     * Logs the message with its throwable once; every later call returns without logging, whatever
     * its message.
     */
    private static void warnOnce(String message, Throwable t) {
        if (!warned) {
            warned = true;
            LOGGER.warn("[Ferium] {}", message, t);
        }
    }

    /**
     * Mutable accumulator used while grouping sections; its index list keeps growing until the
     * grouping loop ends.
     */
    private record RegionAccumulator(Object region, Object renderList, List<Integer> sectionIndices) {
    }

    /**
     * Region, its Sodium render list and the section indices added to it, kept for the direct
     * path.
     */
    private record ShadowRegionList(Object region, Object renderList, List<Integer> sectionIndices) {
    }

    /**
     * One indexed draw: index count, base vertex and first index, each already checked to fit in
     * an int.
     */
    private record DrawCommand(int indexCount, int baseVertex, int firstIndex) {
    }

    /**
     * Holds the per-region lists, the proxy that iterates them for the chunk renderer, and the
     * region entries for the direct path.
     */
    private record ShadowRenderLists(List<Object> lists, Object proxy, List<ShadowRegionList> regions) {
        /**
         * The proxy is null here; both callers check isEmpty and return before any use of the
         * proxy.
         */
        static ShadowRenderLists empty() {
            return new ShadowRenderLists(List.of(), null, List.of());
        }

        /**
         * Decides emptiness from regions, which always has the same size as lists because both are
         * filled in one loop.
         */
        boolean isEmpty() {
            return regions.isEmpty();
        }
    }
}
