/*
 * Renders a sun-aligned shadow depth map on the render thread through the blaze3d GPU device, and
 * records Vulkan pipeline barriers straight into the underlying command buffer. init runs lazily:
 * it builds the bind group layouts, two square textures sized from config, a persistent matrix
 * buffer and three pipelines, and renderShadowPass calls it before drawing. Each frame the caller
 * builds grouped chunk draws with prepareShadowChunkRenders and passes them to renderShadowPass.
 * That method computes light matrices via updateMatrices, uploads them to the encoder's transient
 * memory, draws solid and cutout sections and then entity geometry into one pass, and submits the
 * encoder. All GPU resources and matrices live in static fields, so other code reads the same
 * shadow map and matrix slice through the getters, and renderEntityShadows reuses the entity
 * pipeline against a target the caller supplies.
 */
package net.velvaro.ferium.shader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vulkan.VulkanGpuTexture;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.velvaro.ferium.accessor.CommandEncoderAccessor;
import net.velvaro.ferium.accessor.StagedVertexBufferAccessor;
import net.velvaro.ferium.accessor.ViewAreaAccessor;
import net.velvaro.ferium.accessor.VulkanCommandEncoderAccessor;
import net.velvaro.ferium.config.FeriumConfig;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.slf4j.Logger;

/**
 * All state is static and shared across callers, and no method synchronizes; the init paths only
 * assert that they run on the render thread.
 */
public class VulkanShadowPassManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read from config on every call rather than cached, so texture creation, the texel snapping
     * in updateMatrices and the render area of the pass all follow the current setting; the
     * textures match a changed value only after recreateTextures has run.
     */
    public static int getShadowResolution() {
        return FeriumConfig.get().shadowResolution;
    }

    // Shadow matrices
    public static final Matrix4f shadowProj = new Matrix4f();
    /**
     * Both matrices are rebuilt in place by updateMatrices; shadowView looks from a
     * camera-relative eye at a camera-relative target, so it expects positions relative to the
     * camera rather than world coordinates.
     */
    public static final Matrix4f shadowView = new Matrix4f();

    // Vulkan Resources
    private static GpuTexture shadowDepthTex = null;
    private static GpuTextureView shadowDepthView = null;
    private static GpuTexture shadowColorTex = null;
    private static GpuTextureView shadowColorView = null;
    
    /**
     * Persistent uniform buffer, bound in place of the per-frame slice whenever updateMatrices
     * could not upload one.
     */
    private static GpuBuffer shadowMatricesBuffer = null;
    /**
     * Private allocator for per-section uniforms in the shadow pass; prepareShadowChunkRenders
     * uses the global RenderSystem instance only when this is still null.
     */
    private static DynamicUniforms shadowDynamicUniforms = null;

    // Bind Group Layouts
    public static BindGroupLayout SHADOW_MATRICES_LAYOUT = null;
    /**
     * Apart from SHADOW_MATRICES_LAYOUT and SHADOW_CUTOUT_ATLAS_LAYOUT, none of these layouts is
     * attached to a pipeline built in this class; they are exposed only through these public
     * fields.
     */
    public static BindGroupLayout SHADOW_MAP_LAYOUT = null;
    public static BindGroupLayout OPAQUE_COLOR_LAYOUT = null;
    public static BindGroupLayout OPAQUE_DEPTH_LAYOUT = null;
    public static BindGroupLayout TERRAIN_SHADOW_SPLITS_LAYOUT = null;
    public static BindGroupLayout TERRAIN_SHADOW_CASCADES_LAYOUT = null;
    
    // Pipelines
    public static RenderPipeline shadowPipeline = null;
    public static RenderPipeline shadowCutoutPipeline = null;
    public static RenderPipeline shadowEntityPipeline = null;
    /**
     * A single Sampler0 slot shared by the cutout and entity pipelines; the render code binds
     * either the block atlas or an entity texture to it before drawing.
     */
    public static BindGroupLayout SHADOW_CUTOUT_ATLAS_LAYOUT = null;
    /**
     * One instance is shared by all three pipelines; with LESS_THAN_OR_EQUAL, a fragment at
     * exactly the stored depth still passes the test.
     */
    public static DepthStencilState shadowDepthState = null;
    
    /**
     * Handle on the format field of StagedVertexBuffer.Draw, opened with setAccessible and used to
     * keep only ENTITY-format draws; if reflection fails it stays null and renderShadowPass skips
     * entity geometry.
     */
    private static Field drawFormatField = null;
    
    /**
     * Kept separate from initialized so initLayouts can run on its own; either flag stays false
     * when its setup throws, so the next call retries from scratch.
     */
    private static boolean layoutsInitialized = false;
    private static boolean initialized = false;
    /**
     * Advances once per renderShadowPass call; the throttled logs in that method fire only when it
     * is a multiple of 300.
     */
    private static int frameCounter = 0;
    /**
     * Set to GENERAL when the first barrier is recorded; the depth image stays in GENERAL both
     * while it is written and after the read barrier.
     */
    private static int currentShadowDepthLayout = VK10.VK_IMAGE_LAYOUT_GENERAL;
    /**
     * Transient slice from the most recent updateMatrices; it is set to null when the upload fails
     * or the encoder has no transient memory.
     */
    private static GpuBufferSlice currentShadowMatricesSlice = null;

    /**
     * Prefers this frame's uploaded slice, otherwise the whole persistent buffer; returns null
     * only when neither exists, for example before init succeeded.
     */
    public static GpuBufferSlice getShadowMatricesSlice() {
        if (currentShadowMatricesSlice != null) return currentShadowMatricesSlice;
        return shadowMatricesBuffer != null ? shadowMatricesBuffer.slice() : null;
    }

    /**
     * Records one barrier covering mip 0, array layer 0 and only the depth aspect, so it fits a
     * single-level, single-layer depth image; both queue family indices are IGNORED, so no
     * ownership transfer takes place.
     */
    public static void transitionImageLayout(VkCommandBuffer commandBuffer, long image, int oldLayout, int newLayout,
                                             int srcAccessMask, int dstAccessMask, int srcStageMask, int dstStageMask) {
        // The barrier struct lives on the thread-local LWJGL stack and is freed when the try
        // exits, which works because vkCmdPipelineBarrier reads its parameters during the call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack);
            barrier.sType(VK10.VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER);
            barrier.pNext(0);
            barrier.oldLayout(oldLayout);
            barrier.newLayout(newLayout);
            barrier.srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED);
            barrier.dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED);
            barrier.image(image);
            barrier.subresourceRange().aspectMask(VK10.VK_IMAGE_ASPECT_DEPTH_BIT);
            barrier.subresourceRange().baseMipLevel(0);
            barrier.subresourceRange().levelCount(1);
            barrier.subresourceRange().baseArrayLayer(0);
            barrier.subresourceRange().layerCount(1);
            barrier.srcAccessMask(srcAccessMask);
            barrier.dstAccessMask(dstAccessMask);
            
            // Dependency flags are 0 and the global and buffer barrier arrays are null, so only
            // this image barrier is recorded.
            VK10.vkCmdPipelineBarrier(commandBuffer, srcStageMask, dstStageMask, 0, null, null, barrier);
        }
    }

    /**
     * Returns immediately once done. If any builder throws, the fields assigned so far stay set
     * but the flag stays false, so the next call rebuilds every layout.
     */
    public static void initLayouts() {
        RenderSystem.assertOnRenderThread();
        if (layoutsInitialized) return;
        
        try {
            LOGGER.debug("[Ferium] Creating custom shadow DepthStencilState with LESS_THAN_OR_EQUAL...");
            shadowDepthState = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);

            SHADOW_MATRICES_LAYOUT = BindGroupLayout.builder()
                .withUniform("ShadowMatrices", UniformType.UNIFORM_BUFFER)
                .build();
            SHADOW_MAP_LAYOUT = BindGroupLayout.builder()
                .withSampler("uShadowMap")
                .build();
            OPAQUE_COLOR_LAYOUT = BindGroupLayout.builder()
                .withSampler("uOpaqueColor")
                .build();
            OPAQUE_DEPTH_LAYOUT = BindGroupLayout.builder()
                .withSampler("uOpaqueDepth")
                .build();
            TERRAIN_SHADOW_SPLITS_LAYOUT = BindGroupLayout.builder()
                .withUniform("TerrainShadowSplits", UniformType.UNIFORM_BUFFER)
                .build();
            // Groups five named samplers into one layout; the names must match the bindings
            // declared by whichever shaders use it.
            TERRAIN_SHADOW_CASCADES_LAYOUT = BindGroupLayout.builder()
                .withSampler("Sampler4")
                .withSampler("Sampler6")
                .withSampler("Sampler7")
                .withSampler("Sampler8")
                .withSampler("Sampler9")
                .build();
                
            SHADOW_CUTOUT_ATLAS_LAYOUT = BindGroupLayout.builder()
                .withSampler("Sampler0")
                .build();
                
            layoutsInitialized = true;
        } catch (Exception e) {
            LOGGER.error("[Ferium] Failed to initialize Vulkan shadow layouts", e);
        }
    }

    /**
     * Idempotent after the first success. Layouts come first because the pipelines below take
     * SHADOW_MATRICES_LAYOUT and SHADOW_CUTOUT_ATLAS_LAYOUT.
     */
    public static void init() {
        if (initialized) return;
        RenderSystem.assertOnRenderThread();
        initLayouts();
        
        try {
            LOGGER.debug("[Ferium] Initializing VulkanShadowPassManager...");

            // Both textures are square, so a configured resolution of 2048 gives a 2048x2048 depth
            // texture and a color texture of the same size.
            int res = getShadowResolution();

            // Create textures
            shadowDepthTex = RenderSystem.getDevice().createTexture(() -> "Ferium Shadow Depth", 15,
                GpuFormat.D32_FLOAT, res, res, 1, 1
            );
            shadowDepthView = RenderSystem.getDevice().createTextureView(shadowDepthTex);

            shadowColorTex = RenderSystem.getDevice().createTexture(() -> "Ferium Shadow Color", 15,
                GpuFormat.RGBA8_UNORM, res, res, 1, 1
            );
            shadowColorView = RenderSystem.getDevice().createTextureView(shadowColorTex);

            // Create matrix uniform buffer (UBO)
            // ShadowMatrices: projection mat4, view mat4, light direction vec4 = 144 bytes
            shadowMatricesBuffer = RenderSystem.getDevice().createBuffer(() -> "Ferium Shadow Matrices UBO",
                136,
                144
            );

            // Opaque terrain pipeline using the BLOCK vertex format and quads. Culling is off, so
            // faces are rasterized whatever their winding. The bind group order CHUNK_SECTION,
            // GLOBALS, SHADOW_MATRICES must match the sets declared by the shadow shaders.
            shadowPipeline = RenderPipeline.builder()
                .withLocation(Identifier.parse("ferium:pipeline/shadow"))
                .withVertexShader(Identifier.parse("ferium:core/shadow"))
                .withFragmentShader(Identifier.parse("ferium:core/shadow"))
                .withVertexBinding(0, DefaultVertexFormat.BLOCK)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(shadowDepthState)
                .withCull(false)
                .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(SHADOW_MATRICES_LAYOUT)
                .build();

            // Same state as the opaque pipeline, plus the Sampler0 group; renderShadowPass binds
            // the block atlas to that group before drawing the CUTOUT layer.
            shadowCutoutPipeline = RenderPipeline.builder()
                .withLocation(Identifier.parse("ferium:pipeline/shadow_cutout"))
                .withVertexShader(Identifier.parse("ferium:core/shadow_cutout"))
                .withFragmentShader(Identifier.parse("ferium:core/shadow_cutout"))
                .withVertexBinding(0, DefaultVertexFormat.BLOCK)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(shadowDepthState)
                .withCull(false)
                .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(SHADOW_MATRICES_LAYOUT)
                .withBindGroupLayout(SHADOW_CUTOUT_ATLAS_LAYOUT)
                .build();

            // Entity pipeline with the ENTITY vertex format and no CHUNK_SECTION group, because
            // entity draws receive only matrices, globals and Sampler0.
            shadowEntityPipeline = RenderPipeline.builder()
                    .withLocation(Identifier.parse("ferium:pipeline/shadow_entity"))
                    .withVertexShader(Identifier.parse("ferium:core/shadow_entity"))
                    .withFragmentShader(Identifier.parse("ferium:core/shadow_entity"))
                    .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(ColorTargetState.DEFAULT)
                    .withDepthStencilState(shadowDepthState)
                    .withCull(false)
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .withBindGroupLayout(SHADOW_MATRICES_LAYOUT)
                    .withBindGroupLayout(SHADOW_CUTOUT_ATLAS_LAYOUT)
                    .build();
            
            // A reflection failure is logged but does not stop init; drawFormatField simply stays
            // null.
            try {
                drawFormatField = StagedVertexBuffer.Draw.class.getDeclaredField("format");
                drawFormatField.setAccessible(true);
            } catch (Exception e) {
                LOGGER.error("[Ferium] Failed to reflect StagedVertexBuffer.Draw.format", e);
            }

            shadowDynamicUniforms = new DynamicUniforms();
            
            // Set only after every step above succeeded; getters such as getShadowDepthView call
            // init and can still return null while init keeps failing.
            initialized = true;
            
            LOGGER.debug("[Ferium] VulkanShadowPassManager initialized successfully.");
        } catch (Exception e) {
            LOGGER.error("[Ferium] Failed to initialize VulkanShadowPassManager", e);
        }
    }

    /**
     * Does nothing before init succeeded, and must be called on the render thread after the
     * configured resolution changes. Each view is closed before its texture, and each field is
     * nulled right after closing, so a failure partway through leaves nulls rather than closed
     * handles.
     */
    public static void recreateTextures() {
        RenderSystem.assertOnRenderThread();
        if (!initialized) return;
        
        try {
            if (shadowDepthView != null) {
                shadowDepthView.close();
                shadowDepthView = null;
            }
            if (shadowDepthTex != null) {
                shadowDepthTex.close();
                shadowDepthTex = null;
            }
            if (shadowColorView != null) {
                shadowColorView.close();
                shadowColorView = null;
            }
            if (shadowColorTex != null) {
                shadowColorTex.close();
                shadowColorTex = null;
            }
            
            // Reads the current setting, so the new textures take whatever resolution is
            // configured at this moment.
            int res = getShadowResolution();
            LOGGER.debug("[Ferium] Recreating shadow textures with resolution {}x{}...", res, res);
            
            shadowDepthTex = RenderSystem.getDevice().createTexture(() -> "Ferium Shadow Depth", 15,
                GpuFormat.D32_FLOAT, res, res, 1, 1
            );
            shadowDepthView = RenderSystem.getDevice().createTextureView(shadowDepthTex);
            
            shadowColorTex = RenderSystem.getDevice().createTexture(() -> "Ferium Shadow Color", 15,
                GpuFormat.RGBA8_UNORM, res, res, 1, 1
            );
            shadowColorView = RenderSystem.getDevice().createTextureView(shadowColorTex);
        } catch (Exception e) {
            LOGGER.error("[Ferium] Failed to recreate shadow textures", e);
        }
    }

    /**
     * Calls init so the texture exists on first use; recreateTextures replaces the view object, so
     * a reference held across a resolution change points at a closed view.
     */
    public static GpuTextureView getShadowDepthView() {
        init();
        return shadowDepthView;
    }

    /**
     * Returns the persistent buffer, not the per-frame transient slice; getShadowMatricesSlice
     * gives the one actually bound for drawing.
     */
    public static GpuBuffer getShadowMatricesBuffer() {
        init();
        return shadowMatricesBuffer;
    }

    /**
     * Builds the light view and projection from sunAngle in radians, writes them into the public
     * matrices, packs them with the light direction into a 144-byte block and uploads it to the
     * encoder's transient memory.
     */
    public static void updateMatrices(CommandEncoder encoder, Vector3f cameraPos, float sunAngle) {
        init();
        
        // sunAngle is in radians
        // Sun direction
        float celestialY = (float)Math.cos(sunAngle);
        float celestialZ = 0F;
        float celestialX = -(float)Math.sin(sunAngle);
        // The sun moves in the XY plane: sunAngle 0 gives (0,1,0), straight up, and pi/2 gives
        // (-1,0,0); the vector is already unit length, so normalize only absorbs rounding.
        Vector3f sunDir = new Vector3f(celestialX, celestialY, celestialZ).normalize();
        
        // Keep the light direction pointing upward
        Vector3f lightDir = new Vector3f(sunDir);
        // Below the horizon the direction is negated, so pi gives (0,-1,0) and becomes (0,1,0);
        // the shadow camera therefore stays above the scene after sunset.
        if (lightDir.y < 0) {
            lightDir.negate();
        }

        // Compute maximum shadow distance based on render distance
        int r = net.minecraft.client.Minecraft.getInstance().options.getEffectiveRenderDistance();
        // Capped at 128 blocks: render distance 12 gives min(192,128)=128, and distance 4 gives
        // 64.
        float maxShadowDistance = Math.min(r * 16.0f, 128.0f);
        
        // Build stabilized light projection matrix
        float shadowMapSize = maxShadowDistance * 2.0f * 1.1f;
        // At 128 blocks the ortho width is 128*2*1.1=281.6 blocks; at 2048 texels one texel spans
        // 0.1375 blocks, which is the step used for snapping below.
        float texelSize = shadowMapSize / getShadowResolution();

        // A rotation-only view at the origin, looking along -lightDir, used just to express the
        // camera in light space. Z works as the up vector because lightDir always has z=0, so the
        // two are never parallel.
        Matrix4f lightView = new Matrix4f();
        lightView.identity().lookAt(
            new Vector3f(0.0f, 0.0f, 0.0f),
            new Vector3f(lightDir).negate(),
            new Vector3f(0.0f, 0.0f, 1.0f)
        );
        Vector3f camInLight = new Vector3f(cameraPos).mulPosition(lightView);
        // Flooring light-space X and Y to texel multiples keeps the map from sliding by fractions
        // of a texel as the camera moves, for example 10.05 with texel 0.1375 becomes
        // 73*0.1375=10.0375; depth Z is not snapped.
        camInLight.x = (float)Math.floor(camInLight.x / texelSize) * texelSize;
        camInLight.y = (float)Math.floor(camInLight.y / texelSize) * texelSize;
        // The snapped point goes back to world space and is then made relative to the real camera,
        // so it differs from the camera by less than one texel per axis in the light plane.
        Matrix4f invLightView = new Matrix4f(lightView).invert();
        Vector3f snappedCameraPos = new Vector3f(camInLight).mulPosition(invLightView);
        Vector3f relSnappedCameraPos = new Vector3f(snappedCameraPos).sub(cameraPos);
        // The eye sits 120 blocks along lightDir from the snapped point. With near 1 and far 250,
        // the depth range runs from 119 blocks toward the light to 130 blocks past that point.
        Vector3f relShadowCamPos = new Vector3f(relSnappedCameraPos).add(new Vector3f(lightDir).mul(120.0f));
        
        shadowView.identity().lookAt(
            relShadowCamPos,
            relSnappedCameraPos,
            new Vector3f(0.0f, 0.0f, 1.0f)
        );

        float nearPlane = 1.0f;
        float farPlane = 250.0f;
        float left = -(shadowMapSize / 2.0f);
        float bottom = (shadowMapSize / 2.0f); // bottom and top are swapped, flipping the vertical axis
        float right = (shadowMapSize / 2.0f);
        float top = -(shadowMapSize / 2.0f);
        // The final true selects a zero-to-one depth range, which Vulkan clip space uses; the
        // bottom and top values passed here are the swapped pair set above.
        shadowProj.identity().setOrtho(left, right, bottom, top, nearPlane, farPlane, true);
        
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // calloc zeroes the stack buffer. JOML's indexed get writes the column-major
            // projection into bytes 0-63 and the view into bytes 64-127 without moving the buffer
            // position.
            ByteBuffer bufferData = stack.calloc(144);
            shadowProj.get(0, bufferData);
            shadowView.get(64, bufferData);
            // ShadowMatrices layout std140:
            // mat4 projection (64 bytes)
            // mat4 view (64 bytes)
            // vec4 light direction at offset 128
            bufferData.putFloat(128, lightDir.x);
            bufferData.putFloat(132, lightDir.y);
            bufferData.putFloat(136, lightDir.z);
            // The w of the light direction is 0, marking it as a direction; the total of 144 bytes
            // matches the persistent buffer created in init.
            bufferData.putFloat(140, 0.0f);

            try {
                // The slice comes from this encoder's transient memory, aligned to the device's
                // minimum uniform offset so it can be bound as a uniform buffer; renderShadowPass
                // passes the same encoder it records the pass into.
                com.mojang.blaze3d.systems.TransientMemory tm = encoder.transientMemory();
                if (tm != null) {
                    long alignment = RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment();
                    currentShadowMatricesSlice = tm.uploadGpu(bufferData, alignment, 136);
                } else {
                    currentShadowMatricesSlice = null;
                }
            } catch (Exception e) {
                LOGGER.error("[Ferium] Failed to upload dynamic shadow matrices UBO", e);
                currentShadowMatricesSlice = null;
            }
        }
    }

    /**
     * Builds a ChunkSectionsToRender with the structure the chunk draw path consumes: per layer,
     * draws grouped by a hash of their buffers, plus one ChunkSection uniform slice for each
     * section that has at least one drawable layer. Sections are culled only by a box around the
     * camera, not by any frustum.
     */
    public static ChunkSectionsToRender prepareShadowChunkRenders(ViewArea viewArea, SectionRenderDispatcher sectionRenderDispatcher, TextureManager textureManager, Vector3f cameraPos) {
        // Without a view area it returns the block atlas, an empty layer map, zero indices and no
        // uniforms; renderShadowPass then finds no draw groups and draws no chunks.
        if (viewArea == null) {
            GpuTextureView blockAtlas = textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
            return new ChunkSectionsToRender(
                blockAtlas,
                new EnumMap<>(ChunkSectionLayer.class),
                0,
                new GpuBufferSlice[0]
            );
        }

        // Iterates every stored section, whether or not the player can see it; null slots are
        // skipped.
        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> storage = ((ViewAreaAccessor) viewArea).getSections();
        List<SectionRenderDispatcher.RenderSection> sectionsToRender = new ArrayList<>();
        
        for (SectionRenderDispatcher.RenderSection section : storage) {
            if (section == null) {
                continue;
            }
            
            BlockPos origin = section.getRenderOrigin();
            // Origin plus 8 on each axis is the middle of a 16-block section.
            double centerX = origin.getX() + 8.0;
            double centerY = origin.getY() + 8.0;
            double centerZ = origin.getZ() + 8.0;
            
            // For example, a section whose origin is 64 blocks east of the camera has its center
            // 72 blocks away and is kept, while one at 80 has its center 88 blocks away and is
            // dropped.
            double dx = centerX - cameraPos.x;
            double dy = centerY - cameraPos.y;
            double dz = centerZ - cameraPos.z;
            
            // Keep sections within 80 blocks horizontally and 128 blocks vertically of the camera
            if (Math.abs(dx) <= 80.0 && Math.abs(dz) <= 80.0 && Math.abs(dy) <= 128.0) {
                sectionsToRender.add(section);
            }
        }

        // Every layer gets an empty map up front, so get(layer) on this result never returns null,
        // even for layers this method never fills.
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer = new EnumMap<>(ChunkSectionLayer.class);
        // Largest index count among draws that have no index buffer of their own; renderShadowPass
        // sizes the shared sequential quad index buffer from it, and 0 means no shared buffer is
        // fetched.
        int maxIndicesRequired = 0;
        
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            drawGroupsPerLayer.put(layer, new Int2ObjectOpenHashMap<>());
        }
        
        List<DynamicUniforms.ChunkSectionInfo> renderableChunkSections = new ArrayList<>();
        GpuTextureView blockAtlas = textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        // Width and height of mip level 0 go into every section's uniform info.
        int textureAtlasWidth = blockAtlas.getWidth(0);
        int textureAtlasHeight = blockAtlas.getHeight(0);
        
        // An identity matrix, shared by reference in every section info; each section's position
        // is passed separately as its render origin.
        Matrix4f modelViewMatrix = new Matrix4f();

        if (sectionRenderDispatcher != null) {
            // Holds the dispatcher lock while meshes and buffer slices are read; finally releases
            // it even if building a draw throws.
            sectionRenderDispatcher.lock();
            try {
                for (SectionRenderDispatcher.RenderSection section : sectionsToRender) {
                    SectionMesh sectionMesh = section.getSectionMesh();
                    BlockPos renderOffset = section.getRenderOrigin();
                    // Read once per section, so sections in the same call can get visibility
                    // values from slightly different timestamps.
                    long now = net.minecraft.util.Util.getMillis();
                    
                    // Stays -1 until the section's first drawable layer. A section with none gets
                    // no uniform entry, so IDs stay dense indexes into renderableChunkSections.
                    int chunkSectionId = -1;
                    // Only SOLID and CUTOUT geometry casts shadows here; other layers never enter
                    // the draw groups.
                    ChunkSectionLayer[] shadowLayers = {ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT};
                    for (ChunkSectionLayer layer : shadowLayers) {
                        SectionMesh.SectionDraw draw = sectionMesh.getSectionDraw(layer);
                        SectionRenderDispatcher.RenderSectionBufferSlice slice = sectionRenderDispatcher.getRenderSectionSlice(sectionMesh, layer);
                        
                        // A layer is skipped silently when it lacks a mesh draw or buffer slice,
                        // or when it needs its own index buffer and that buffer is absent.
                        if (slice != null && draw != null && (!draw.hasCustomIndexBuffer() || slice.indexBuffer() != null)) {
                            if (chunkSectionId == -1) {
                                chunkSectionId = renderableChunkSections.size();
                                renderableChunkSections.add(new DynamicUniforms.ChunkSectionInfo(
                                    modelViewMatrix,
                                    renderOffset.getX(),
                                    renderOffset.getY(),
                                    renderOffset.getZ(),
                                    section.getVisibility(now),
                                    textureAtlasWidth,
                                    textureAtlasHeight
                                ));
                            }
                            
                            // Draws whose hash is equal share one list and go out in a single
                            // drawMultipleIndexed call. The hash mixes the vertex buffer and, with
                            // custom indices, the index buffer and type, so draws that use the
                            // same buffers group together.
                            int combinedHash = 173;
                            // The vertex size comes from the layer's own pipeline and converts the
                            // slice's byte offset into a base vertex.
                            VertexFormat vertexFormat = layer.pipeline().getVertexFormatBinding(0);
                            GpuBuffer vertexBuffer = slice.vertexBuffer();
                            
                            if (layer != ChunkSectionLayer.TRANSLUCENT) {
                                combinedHash = 31 * combinedHash + vertexBuffer.hashCode();
                            }
                            
                            GpuBuffer indexBuffer;
                            IndexType indexType;
                            int firstIndex = 0;
                            
                            if (draw.hasCustomIndexBuffer()) {
                                indexBuffer = slice.indexBuffer();
                                indexType = draw.indexType();
                                if (layer != ChunkSectionLayer.TRANSLUCENT) {
                                    combinedHash = 31 * combinedHash + indexBuffer.hashCode();
                                    combinedHash = 31 * combinedHash + indexType.hashCode();
                                }
                                // Converts a byte offset to an index position, so an offset of
                                // 6000 bytes with 4-byte indices gives firstIndex 1500.
                                firstIndex = (int)(slice.indexBufferOffset() / indexType.bytes);
                            } else {
                                // Draws without their own index buffer use the shared sequential
                                // buffer from index 0, so only the highest count needs tracking.
                                if (draw.indexCount() > maxIndicesRequired) {
                                    maxIndicesRequired = draw.indexCount();
                                }
                                indexBuffer = null;
                                indexType = null;
                            }

                            // Effectively-final copy for the lambda, which uploads this section's
                            // slice as ChunkSection when the draw runs.
                            int finalChunkSectionId = chunkSectionId;
                            // A vertex offset of 64000 bytes with a 32-byte vertex size, for
                            // example, gives base vertex 1000.
                            int baseVertex = (int)(slice.vertexBufferOffset() / vertexFormat.getVertexSize());
                            List<RenderPass.Draw<GpuBufferSlice[]>> drawList = drawGroupsPerLayer.get(layer)
                                .computeIfAbsent(combinedHash, k -> new ArrayList<>());
                            drawList.add(new RenderPass.Draw<>(
                                0,
                                vertexBuffer,
                                indexBuffer,
                                indexType,
                                firstIndex,
                                draw.indexCount(),
                                baseVertex,
                                (sectionUbos, uploader) -> uploader.upload("ChunkSection", sectionUbos[finalChunkSectionId])
                            ));
                        }
                    }
                }
            } finally {
                sectionRenderDispatcher.unlock();
            }
        }

        // Write chunk sections ubos
        if (shadowDynamicUniforms != null) {
            // Reset before writing, so this call's section infos are written into the private
            // allocator from a fresh start.
            shadowDynamicUniforms.reset();
        }
        GpuBufferSlice[] chunkSectionInfos = null;
        if (shadowDynamicUniforms != null) {
            // The resulting array is indexed by chunkSectionId; the draw lambdas above read
            // sectionUbos[id] from it during the multi-draw.
            chunkSectionInfos = shadowDynamicUniforms.writeChunkSections(renderableChunkSections.toArray(new DynamicUniforms.ChunkSectionInfo[0]));
        } else {
             chunkSectionInfos = RenderSystem.getDynamicUniforms().writeChunkSections(renderableChunkSections.toArray(new DynamicUniforms.ChunkSectionInfo[0]));
        }

        return new ChunkSectionsToRender(
            blockAtlas,
            drawGroupsPerLayer,
            maxIndicesRequired,
            chunkSectionInfos
        );
    }

    /**
     * Chooses what goes into Sampler0 for one entity draw, in this order: the Sampler0 texture
     * registered for the draw, then the lightmap with linear clamp-to-edge sampling, then the
     * block atlas. A registered type without a Sampler0 entry falls through to the fallbacks.
     */
    private static void bindEntityShadowSampler(RenderPass renderPass, StagedVertexBuffer.Draw draw) {
        // Look up the texture registered for this draw
        PreparedRenderType prep = EntityShadowTextureRegistry.get(draw);
        if (prep != null) {
            for (PreparedRenderType.Texture tex : prep.textures()) {
                if ("Sampler0".equals(tex.name())) {
                    renderPass.bindTexture("Sampler0", tex.textureView(), tex.sampler());
                    return;
                }
            }
        }

        // No registered texture: fall back to the lightmap
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        GpuTextureView lightmapView = mc.gameRenderer.lightmap();
        if (lightmapView != null) {
            renderPass.bindTexture("Sampler0", lightmapView,
                RenderSystem.getSamplerCache().getClampToEdge(
                    com.mojang.blaze3d.textures.FilterMode.LINEAR));
        } else {
            // Without a lightmap, fall back to the block atlas
            net.minecraft.client.renderer.texture.AbstractTexture blockAtlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
            renderPass.bindTexture("Sampler0", blockAtlas.getTextureView(), blockAtlas.getSampler());
        }
    }
    /**
     * Per-frame entry point. It initializes lazily, refreshes the matrices, records a barrier
     * before a single render pass that clears depth to 1.0 and draws chunks then entities, records
     * a second barrier, and submits the encoder itself.
     */
    public static void renderShadowPass(CommandEncoder encoder, ChunkSectionsToRender chunkSections, Vector3f cameraPos, float sunAngle, StagedVertexBuffer stagedBuffer) {
        // A failed init returns without drawing anything; it is retried on the next call.
        if (!initialized) {
            init();
            if (!initialized) return;
        }

        // Count chunk draws for diagnostics
        int totalChunks = 0;
        // Counts draws in the SOLID and CUTOUT groups only for the throttled debug log; the count
        // does not affect rendering.
        ChunkSectionLayer[] dbgLayers = {ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT};
        for (ChunkSectionLayer layer : dbgLayers) {
            Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> dg = chunkSections.drawGroupsPerLayer().get(layer);
            if (dg != null) {
                for (List<RenderPass.Draw<GpuBufferSlice[]>> l : dg.values()) {
                    if (l != null) totalChunks += l.size();
                }
            }
        }
        if (frameCounter % 300 == 0) {
            LOGGER.debug("[Ferium] renderShadowPass executing with {} draws", totalChunks);
        }

        // Retrieve vkCommandBuffer and vkImage
        VkCommandBuffer vkCmdBuf = null;
        long vkImage = 0;
        try {
            // The native command buffer and image are reached through accessor interfaces; with
            // another backend or texture type they stay null or 0, and both barriers are skipped.
            if (encoder instanceof CommandEncoderAccessor accessor) {
                com.mojang.blaze3d.systems.CommandEncoderBackend backend = accessor.getBackend();
                if (backend instanceof com.mojang.blaze3d.vulkan.VulkanCommandEncoder vkEncoder) {
                    vkCmdBuf = ((VulkanCommandEncoderAccessor) vkEncoder).getOrCreateCommandBuffer();
                }
            }
            
            if (shadowDepthTex instanceof VulkanGpuTexture vkTex) {
                vkImage = vkTex.vkImage();
            }
        } catch (Exception e) {
            LOGGER.error("[Ferium] Failed to retrieve Vulkan handles for shadow barrier", e);
        }

        // Update matrices
        updateMatrices(encoder, cameraPos, sunAngle);

        // If native handles are available, inject Pipeline Barriers
        if (vkCmdBuf != null && vkImage != 0) {
            // 1. Transition Shadow Depth to GENERAL for depth writes
            transitionImageLayout(
                vkCmdBuf, vkImage,
                VK10.VK_IMAGE_LAYOUT_UNDEFINED, VK10.VK_IMAGE_LAYOUT_GENERAL,
                VK10.VK_ACCESS_SHADER_READ_BIT, VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT,
                VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
                VK10.VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT | VK10.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT
            );
            // The first barrier names UNDEFINED as the old layout, which allows the driver to
            // discard the previous depth contents; the pass clears depth to 1.0 in any case.
            currentShadowDepthLayout = VK10.VK_IMAGE_LAYOUT_GENERAL;
        }

        // Depth is cleared to 1.0 when the pass begins, and the render area covers the whole
        // shadow map.
        RenderPassDescriptor desc = RenderPassDescriptor.create(() -> "Ferium Shadow Map Pass")
            .withColorAttachment(shadowColorView)
            .withDepthAttachment(shadowDepthView, OptionalDouble.of(1.0))
            .withRenderArea(new RenderPass.RenderArea(0, 0, getShadowResolution(), getShadowResolution()));

        // Any exception inside the pass is caught here and logged only on throttled frames, so the
        // closing barrier and the submit below still run.
        try (RenderPass rp = encoder.createRenderPass(desc)) {
            rp.setPipeline(shadowPipeline);
            
            // Bind the dynamic slice of the shadow matrices UBO
            GpuBufferSlice slice = getShadowMatricesSlice();
            // Falls back to the persistent buffer when no transient upload succeeded this frame.
            if (slice != null) {
                rp.setUniform("ShadowMatrices", slice);
            } else {
                rp.setUniform("ShadowMatrices", shadowMatricesBuffer);
            }

            // Bind Vanilla Globals
            if (RenderSystem.getGlobalSettingsUniform() != null) {
                rp.setUniform("Globals", RenderSystem.getGlobalSettingsUniform());
            }
            
            // Render our filtered chunks
            RenderSystem.AutoStorageIndexBuffer indexBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            // The shared quad index buffer is requested at maxIndicesRequired indices; when that
            // is 0, every draw in the groups carries its own index buffer and null is passed
            // instead.
            GpuBuffer defaultIndexBuffer = chunkSections.maxIndicesRequired() == 0 ? null : indexBuffer.getBuffer(chunkSections.maxIndicesRequired());
            IndexType defaultIndexType = chunkSections.maxIndicesRequired() == 0 ? null : indexBuffer.type();

            ChunkSectionLayer[] layers = {ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT};
            for (ChunkSectionLayer layer : layers) {
                Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> drawsPerPipeline = chunkSections.drawGroupsPerLayer().get(layer);
                
                if (drawsPerPipeline != null) {
                    // CUTOUT switches to the cutout pipeline and binds the block atlas to
                    // Sampler0; if that pipeline is null, the layer is drawn with the opaque one.
                    if (layer == ChunkSectionLayer.CUTOUT && shadowCutoutPipeline != null) {
                        rp.setPipeline(shadowCutoutPipeline);
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                        net.minecraft.client.renderer.texture.AbstractTexture atlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
                        rp.bindTexture("Sampler0", atlas.getTextureView(), atlas.getSampler());
                    } else {
                        rp.setPipeline(shadowPipeline);
                    }
                    
                    // Each hash group becomes one multi-draw; the ChunkSection name ties each
                    // draw's upload lambda to the chunkSectionInfos array.
                    for (List<RenderPass.Draw<GpuBufferSlice[]>> draws : drawsPerPipeline.values()) {
                        if (draws != null && !draws.isEmpty()) {
                            rp.drawMultipleIndexed(
                                draws,
                                defaultIndexBuffer,
                                defaultIndexType,
                                List.of("ChunkSection"),
                                chunkSections.chunkSectionInfos()
                            );
                        }
                    }
                }
            }

            // Render entities if available
            if (stagedBuffer != null && drawFormatField != null) {
                // Entity geometry goes into the same pass and depth attachment as the terrain; it
                // is skipped entirely when the format field could not be reflected.
                rp.setPipeline(shadowEntityPipeline);

                // Re-bind the shadow matrices and Globals for the entity pipeline
                GpuBufferSlice slice2 = getShadowMatricesSlice();
                // Bound again after the pipeline switch, with the same fallback to the persistent
                // buffer.
                if (slice2 != null) {
                    rp.setUniform("ShadowMatrices", slice2);
                } else {
                    rp.setUniform("ShadowMatrices", shadowMatricesBuffer);
                }
                if (RenderSystem.getGlobalSettingsUniform() != null) {
                    rp.setUniform("Globals", RenderSystem.getGlobalSettingsUniform());
                }

                try {
                    // Walks every staged draw and keeps only non-empty, non-excluded ones whose
                    // format is the ENTITY instance itself, compared by identity.
                    List<StagedVertexBuffer.Draw> draws = ((StagedVertexBufferAccessor)stagedBuffer).getDraws();
                    for (StagedVertexBuffer.Draw draw : draws) {
                        if (EntityShadowTextureRegistry.isExcluded(draw)) continue;
                        if (draw.isEmpty()) continue;
                        VertexFormat fmt = (VertexFormat)drawFormatField.get(draw);
                        if (fmt == DefaultVertexFormat.ENTITY) {
                            StagedVertexBuffer.ExecuteInfo executeInfo = stagedBuffer.getExecuteInfo(draw);
                            // A draw without execute info is skipped.
                            if (executeInfo != null) {
                                bindEntityShadowSampler(rp, draw);
                                rp.setVertexBuffer(0, executeInfo.vertexBuffer().slice());
                                rp.setIndexBuffer(executeInfo.indexBuffer(), executeInfo.indexType());
                                // One instance per draw; the first index and base vertex come from
                                // where the staged buffer placed that draw's geometry.
                                rp.drawIndexed(executeInfo.indexCount(), 1, executeInfo.firstIndex(), executeInfo.baseVertex(), 0);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("[Ferium] Failed to render entity shadows", e);
                }
            }
        } catch (Exception e) {
            // Failures are logged only while frameCounter is a multiple of 300, for example frames
            // 0, 300 and 600.
            if (frameCounter % 300 == 0) {
                LOGGER.error("[Ferium] Shadow render pass failed", e);
            }
        }

        // If native handles are available, make the depth writes visible to fragment shader reads
        if (vkCmdBuf != null && vkImage != 0) {
            // 2. Keep Shadow Depth in GENERAL and make it readable by the fragment shader
            transitionImageLayout(
                vkCmdBuf, vkImage,
                VK10.VK_IMAGE_LAYOUT_GENERAL, VK10.VK_IMAGE_LAYOUT_GENERAL,
                VK10.VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT, VK10.VK_ACCESS_SHADER_READ_BIT,
                VK10.VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT | VK10.VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT,
                VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT
            );
        }
        
        // Submit the recorded shadow commands
        try {
            // Submission happens after the second barrier, which makes the depth writes visible to
            // fragment shader reads recorded after it; a submit failure is logged on throttled
            // frames only.
            encoder.submit();
        } catch (Exception e) {
            if (frameCounter % 300 == 0) {
                LOGGER.error("[Ferium] Failed to submit shadow command encoder", e);
            }
        }
        
        // Post-increment: the check uses this frame's value, matching the earlier throttled logs,
        // and then advances the counter.
        if (frameCounter++ % 300 == 0) {
            // Every 300th frame, collects the device's recent debug messages and logs each one as
            // a warning.
            List<String> messages = RenderSystem.getDevice().getLastDebugMessages();
            if (!messages.isEmpty()) {
                for (String msg : messages) {
                    LOGGER.warn("[Ferium GPU Debug] {}", msg);
                }
            }
        }
    }

    /**
     * Render per-entity depth shadows into an entity-specific render target.
     */
    public static void renderEntityShadows(CommandEncoder encoder, StagedVertexBuffer stagedBuffer,
                                            RenderTarget entTarget, net.velvaro.ferium.shadow.ShadowEngine shadow) {
        // Does nothing before init, or without a target or staged buffer. It never calls init, so
        // renderShadowPass or another init caller must have run first.
        if (!initialized || entTarget == null || stagedBuffer == null) {
            return;
        }

        // Depth is cleared explicitly here, and the attachment below passes no clear value, so
        // drawing starts from this far depth of 1.0; a failed clear is logged and drawing proceeds
        // on whatever the target held.
        try {
            // Clear entity shadow target to far depth
            encoder.clearDepthTexture(entTarget.getDepthTexture(), 1.0);
        } catch (Exception e) {
            LOGGER.error("[Ferium] Failed to clear entity shadow target", e);
        }

        // Create render pass targeting entity shadow texture
        RenderPassDescriptor desc = RenderPassDescriptor.create(() -> "Ferium Entity Shadow Pass")
            .withColorAttachment(shadowColorView) // reuse shadow color
            .withDepthAttachment(entTarget.getDepthTextureView(), OptionalDouble.empty())
            .withRenderArea(new RenderPass.RenderArea(0, 0, entTarget.width, entTarget.height));

        // The render area follows the entity target's width and height, while the color attachment
        // is the shared shadow color view.
        try (RenderPass rp = encoder.createRenderPass(desc)) {
            rp.setPipeline(shadowEntityPipeline);

            // Bind the caster matrices of the first split
            GpuBufferSlice slice = shadow.getCasterMatrixSlice(0);
            // Matrices come from the ShadowEngine's caster slice for split 0; when that slice is
            // null, the persistent buffer is bound instead.
            if (slice != null) {
                rp.setUniform("ShadowMatrices", slice);
            } else {
                rp.setUniform("ShadowMatrices", shadowMatricesBuffer);
            }
            if (RenderSystem.getGlobalSettingsUniform() != null) {
                rp.setUniform("Globals", RenderSystem.getGlobalSettingsUniform());
            }

            // Draw all entity staged geometry
            StagedVertexBufferAccessor accessor = (StagedVertexBufferAccessor) stagedBuffer;
            List<StagedVertexBuffer.Draw> draws = accessor.getDraws();
            // Uses the same filtering and per-draw sampler binding as the entity loop in
            // renderShadowPass; a reflection exception ends the pass through the outer handler.
            for (StagedVertexBuffer.Draw draw : draws) {
                if (EntityShadowTextureRegistry.isExcluded(draw)) continue;
                
                if (draw.isEmpty()) continue;
                VertexFormat fmt = (VertexFormat) drawFormatField.get(draw);
                if (fmt == DefaultVertexFormat.ENTITY) {
                    StagedVertexBuffer.ExecuteInfo executeInfo = stagedBuffer.getExecuteInfo(draw);
                    if (executeInfo != null) {
                        bindEntityShadowSampler(rp, draw);
                        rp.setVertexBuffer(0, executeInfo.vertexBuffer().slice());
                        rp.setIndexBuffer(executeInfo.indexBuffer(), executeInfo.indexType());
                        rp.drawIndexed(executeInfo.indexCount(), 1, executeInfo.firstIndex(), executeInfo.baseVertex(), 0);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is logged on every occurrence, without the 300-frame throttle used
            // in renderShadowPass.
            LOGGER.error("[Ferium] Error rendering entity shadow pass", e);
        }
    }
}
