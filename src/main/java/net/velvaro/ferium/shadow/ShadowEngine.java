/*
 * Maintains one directional shadow map for the sun or moon. updateLightMatrix chooses the light
 * direction from the sky angles and the overworld clock, and derives strength, warmth and
 * night-blend values. It also samples a 64×64 grid of water surface heights around the camera and
 * rebuilds the orthographic light layout of any cascade that is due. uploadLightMatrix packs these
 * results into two uniform buffers: a 96-byte per-cascade slice and a larger splits block.
 * ensureLightMatrixUploaded runs that upload itself if it has not happened since the last update.
 * The light direction and layout camera are cached, so small movements leave the projection
 * unchanged. GPU buffers and targets are created lazily, sized from the config and freed by close.
 */
package net.velvaro.ferium.shadow;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.phys.AABB;
import net.velvaro.ferium.shader.VulkanShaderEngine;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

public final class ShadowEngine {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every per-cascade table below (MAP_SIZES, CASCADE_NEAR, CASCADE_FAR, REFRESH_INT) holds
     * exactly one entry and is indexed by cascade number, so raising this count also means
     * lengthening each of them.
     */
    public static final int MAX_CASCADES = 1;

    // Samples per side of the water surface height grid.
    public static final int WATER_GRID_SIZE = 64;
    /**
     * 64 × 64 = 4096 heights, stored one float each at the end of the splits buffer.
     */
    private static final int WATER_GRID_SAMPLE_COUNT = WATER_GRID_SIZE * WATER_GRID_SIZE;
    /**
     * Byte offset of the height array in the splits block: the waterGrid vec4 starts at 384 and
     * takes 16 bytes, so 384 + 16 = 400.
     */
    private static final int WATER_GRID_DATA_OFFSET = 400;
    /**
     * Bit flags OR-ed together by featureMask and sent to the shader as a float in waterGrid.w.
     */
    private static final int FEATURE_SHADERS = 1;
    private static final int FEATURE_SHADOWS = 1 << 1;
    private static final int FEATURE_CAUSTICS = 1 << 2;
    private static final int FEATURE_WETNESS = 1 << 3;
    private static final int FEATURE_WAVES = 1 << 4;
    /**
     * Only the starting map size: ensureGpuResources overwrites each cascade's mapSize with the
     * configured shadow resolution once its target is allocated.
     */
    private static final int[] MAP_SIZES = {16384};
    private static final float[] CASCADE_NEAR = {0f};
    private static final float[] CASCADE_FAR = {256f};
    /**
     * Minimum number of game ticks between scheduled rebuilds of a cascade; pickCascade treats a
     * cascade as due once tick ≥ lastRefreshTick + this value.
     */
    private static final int[] REFRESH_INT = {2};
    private static final float NEAR_PLANE = 0.1f;
    /**
     * Multiplies the cascade's far distance to get the depth padding in updateCascadeLayout.
     */
    private static final float DEPTH_PADDING = 1.25f;
    private static final float SHADOW_DEPTH_SC = 2.5f;
    private static final float XY_PADDING = 12.0f;
    /**
     * Lowest allowed Y component of the light direction. It is also the elevation below which the
     * moon is replaced by the opposite of the sun.
     */
    private static final float MIN_LIGHT_ELEV = 0.08f;
    /**
     * Written into lightDir.w of both uniform blocks; the per-cascade block writes 0 instead while
     * that cascade has no valid layout.
     */
    private static final float RECEIVER_NORMAL_OFFSET_TEXELS = 3.0f;
    private static final float CAMERA_LAYOUT_UPDATE_DISTANCE_SQ = 0.75f * 0.75f;

    /**
     * Lazy singleton: null until ensureInitialized and again after close.
     */
    private static ShadowEngine INSTANCE;
    public static void ensureInitialized() { if (INSTANCE == null) INSTANCE = new ShadowEngine(); }
    public static ShadowEngine getInstance() { return INSTANCE; }

    public enum ShadowStage { NONE, TERRAIN }
    /**
     * Per-thread pass flags, so a thread that is not drawing the shadow pass still sees NONE and
     * cascade 0.
     */
    private static final ThreadLocal<ShadowStage> STAGE = ThreadLocal.withInitial(() -> ShadowStage.NONE);
    private static final ThreadLocal<Integer> CASCADE = ThreadLocal.withInitial(() -> 0);

    public static boolean isTerrainShadowPass() { return STAGE.get() == ShadowStage.TERRAIN; }
    /**
     * Clamps to 0 so a negative index passed to beginTerrainPass can never be used as an array
     * index by readers.
     */
    public static int getActiveCascadeIndex() { return Math.max(0, CASCADE.get()); }
    /**
     * Must be paired with endShadowPass on the same thread, or later draws on that thread still
     * report a terrain shadow pass.
     */
    public static void beginTerrainPass(int ci) { STAGE.set(ShadowStage.TERRAIN); CASCADE.set(ci); }
    public static void endShadowPass() { STAGE.set(ShadowStage.NONE); CASCADE.set(0); }

    /**
     * Mutable per-cascade layout. mapSize, target and the layout fields are rewritten by
     * ensureGpuResources and updateCascadeLayout, while nominalNear and nominalFar stay fixed from
     * the tables.
     */
    private static final class CascadeState {
        int mapSize;
        final float nominalNear;
        final float nominalFar;
        RenderTarget target;
        boolean active;
        boolean layoutValid;
        /**
         * Long.MIN_VALUE marks a cascade that has never been refreshed or was just invalidated.
         */
        long lastRefreshTick = Long.MIN_VALUE;
        float halfExtent;
        float texelWorldSize;
        float nearDist;
        float farDist;

        /**
         * Orthographic light projection; identity while the cascade is invalid.
         */
        final Matrix4f projection = new Matrix4f();
        /**
         * Projection times view with the light positioned relative to layoutCameraWorld; this is
         * the matrix the culling volume is built from.
         */
        final Matrix4f layoutRelProjView = new Matrix4f();
        final Vector3d layoutCameraWorld = new Vector3d();
        /**
         * Frustum built from layoutRelProjView, so intersects must offset boxes by this cascade's
         * layoutCameraWorld before testing.
         */
        final FrustumIntersection volume = new FrustumIntersection();
        final Vector3d stableCenterWorld = new Vector3d();
        /**
         * World position of the light eye for the last layout; buildCameraRelativeProjView
         * re-expresses it relative to the current camera.
         */
        final Vector3d lightPosWorld = new Vector3d();

        CascadeState(int mapSize, float nominalNear, float nominalFar) {
            this.mapSize = mapSize;
            this.nominalNear = nominalNear;
            this.nominalFar = nominalFar;
            this.nearDist = nominalNear;
            this.farDist = nominalFar;
        }
    }

    private final CascadeState[] cascades = new CascadeState[MAX_CASCADES];
    /**
     * Number of cascades updateLightMatrix refreshes, schedules and marks stale; always 1 here.
     */
    private int activeCascadeCount = 1;

    // Per-cascade UBO slice (96 bytes, std140):
    //   mat4         lightProjView   (offset 0, 64 bytes)
    //   vec4         lightDir        (offset 64, xyz + receiver normal offset texels in .w)
    //   vec4         params          (offset 80, strength, warmth, nightBlend, transition)
    private static final long SHADOW_MATRICES_SLICE = 4 * 16 + 4 * 4 + 4 * 4;
    /**
     * One 96-byte slice per cascade, laid out as in the comment above.
     */
    private GpuBuffer shadowMatricesBuffer;
    private final GpuBufferSlice[] shadowMatricesSlices = new GpuBufferSlice[MAX_CASCADES];

    // Splits UBO (std140):
    //   mat4         matrices        (offset 0)
    //   vec4         per cascade     (offset 256, texelWorldSize, near, far, active)
    //   vec4         lightDir        (offset 320, xyz + receiver normal offset texels)
    //   vec4         shade           (offset 336, strength, warmth, nightBlend, transition)
    //   vec4         params          (offset 352, entities, rain, thunder, camera in water)
    //   vec4         cameraWorld     (offset 368, camera XYZ + shader time)
    //   vec4         waterGrid       (offset 384, originX, originZ, size, feature mask)
    //   float        heights[4096]   (offset 400)
    private static final long SPLITS_SIZE = WATER_GRID_DATA_OFFSET + 4L * WATER_GRID_SAMPLE_COUNT;
    private GpuBuffer splitsBuffer;
    /**
     * Public slice of the whole splits buffer; stays null until ensureGpuResources first runs.
     */
    public GpuBufferSlice shadowSplitSlice;

    private RenderTarget entityShadowTarget;

    private final Vector3d lightDir = new Vector3d();
    private final Vector3d rawSunDir = new Vector3d();
    private final Vector3d rawMoonDir = new Vector3d();
    private final Vector3d upRef = new Vector3d();
    private final Vector3d lightRight = new Vector3d();
    private final Vector3d lightUp = new Vector3d();
    private final Vector3f lightDirF = new Vector3f();
    private final Vector3f lightRightF = new Vector3f();
    private final Vector3f lightUpF = new Vector3f();
    private final Vector3d cameraWorld = new Vector3d();
    private final Vector3d layoutCameraWorld = new Vector3d();
    private final Matrix4f scratch = new Matrix4f();

    /**
     * Last light direction accepted by the change test; lightDir snaps back to it while the change
     * stays under the threshold.
     */
    private final Vector3d cachedLightDir = new Vector3d();
    private boolean layoutCameraValid;

    private boolean lightStateInitialized;
    private boolean cachedUseMoon;
    private net.minecraft.client.multiplayer.ClientLevel cachedLevel;
    private int cachedRenderDist = -1;
    /**
     * Row-major height grid (index = z * 64 + x) aligned to waterGridOriginX/Z, holding -10000
     * where the top block is not water.
     */
    private final float[] waterSurfaceHeights = new float[WATER_GRID_SAMPLE_COUNT];
    private final net.minecraft.core.BlockPos.MutableBlockPos waterSamplePos = new net.minecraft.core.BlockPos.MutableBlockPos();
    private int waterGridOriginX;
    private int waterGridOriginZ;
    /**
     * MIN_VALUE never equals a real origin, so the next grid update always resamples.
     */
    private int cachedWaterGridOriginX = Integer.MIN_VALUE;
    private int cachedWaterGridOriginZ = Integer.MIN_VALUE;
    private long lastWaterGridTick = Long.MIN_VALUE;

    /**
     * Reused direct buffers in native byte order. Each is sized exactly to its uniform block and
     * rewound before every write.
     */
    private final java.nio.ByteBuffer cascadeUploadBuf = java.nio.ByteBuffer.allocateDirect((int) SHADOW_MATRICES_SLICE).order(java.nio.ByteOrder.nativeOrder());
    private final java.nio.ByteBuffer splitsUploadBuf = java.nio.ByteBuffer.allocateDirect((int) SPLITS_SIZE).order(java.nio.ByteOrder.nativeOrder());

    private float shadowStrength;
    private float shadowWarmth;
    private float shadowNightBlend;
    private float shadowTransition;

    private float rainLevel;
    private float thunderLevel;
    private float cameraWaterLevel;

    /**
     * Cleared by updateLightMatrix and set by uploadLightMatrix, so ensureLightMatrixUploaded can
     * tell whether the newest layout has reached the GPU.
     */
    private boolean lightMatrixUploadedThisFrame;
    /**
     * Bumped whenever a cascade's layout is rebuilt or invalidated, giving callers a cheap key
     * that changes with the culling volume.
     */
    private final long[] snapshotVersions = new long[MAX_CASCADES];

    private ShadowEngine() {
        for (int i = 0; i < MAX_CASCADES; i++) {
            cascades[i] = new CascadeState(MAP_SIZES[i], CASCADE_NEAR[i], CASCADE_FAR[i]);
        }
    }

    /**
     * Creates the uniform buffers once and reallocates every shadow target whose width differs
     * from the configured shadowResolution. Because every public getter calls this, a resolution
     * change takes effect on the next access.
     */
    private void ensureGpuResources() {
        int targetSize = net.velvaro.ferium.config.FeriumConfig.get().shadowResolution;

        if (shadowMatricesBuffer == null) {
            // Both uniform buffers are created inside this one null check, so they exist or are
            // missing together.
            shadowMatricesBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "ferium:shadow_matrices", 8 | 128, SHADOW_MATRICES_SLICE);
            for (int i = 0; i < MAX_CASCADES; i++) {
                // Slice i starts at i × 96 bytes; with a single cascade this is the whole buffer.
                shadowMatricesSlices[i] = shadowMatricesBuffer.slice(i * SHADOW_MATRICES_SLICE, SHADOW_MATRICES_SLICE);
            }
            splitsBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "ferium:shadow_splits", 8 | 128, SPLITS_SIZE);
            shadowSplitSlice = splitsBuffer.slice();
        }

        for (CascadeState c : cascades) {
            if (c.target != null && c.target.width != targetSize) {
                LOGGER.debug("[Ferium] Recreating ShadowEngine cascade target from {} to {}", c.target.width, targetSize);
                c.target.destroyBuffers();
                c.target = null;
            }
            if (c.target == null) {
                c.target = allocateTarget(targetSize);
                // mapSize must follow the real target width, because updateCascadeLayout divides
                // the covered extent by it to get the texel size.
                c.mapSize = targetSize;
                LOGGER.debug("[Ferium Debug] Allocated shadow cascade target of size {}x{}", c.target.width, c.target.height);
            }
        }

        if (entityShadowTarget != null && entityShadowTarget.width != targetSize) {
            LOGGER.debug("[Ferium] Recreating ShadowEngine entity target from {} to {}", entityShadowTarget.width, targetSize);
            entityShadowTarget.destroyBuffers();
            entityShadowTarget = null;
        }

        if (entityShadowTarget == null) {
            entityShadowTarget = allocateTarget(targetSize);
            LOGGER.debug("[Ferium Debug] Allocated entityShadowTarget of size {}x{}", entityShadowTarget.width, entityShadowTarget.height);
        }
    }

    /**
     * Builds a square size×size RGBA8 target from a descriptor, allocates it and lets the
     * descriptor prepare it before returning it.
     */
    private static RenderTarget allocateTarget(int size) {
        RenderTargetDescriptor desc = new RenderTargetDescriptor(
                size, size, true, new Vector4f(0f, 0f, 0f, 0f), GpuFormat.RGBA8_UNORM);
        RenderTarget t = desc.allocate();
        desc.prepare(t);
        return t;
    }

    /**
     * Frees all targets and buffers and drops the singleton; getInstance returns null until
     * ensureInitialized runs again.
     */
    public static void close() {
        if (INSTANCE != null) {
            for (CascadeState c : INSTANCE.cascades) {
                if (c.target != null) { c.target.destroyBuffers(); c.target = null; }
            }
            if (INSTANCE.shadowMatricesBuffer != null) INSTANCE.shadowMatricesBuffer.close();
            if (INSTANCE.splitsBuffer != null) INSTANCE.splitsBuffer.close();
            if (INSTANCE.entityShadowTarget != null) {
                INSTANCE.entityShadowTarget.destroyBuffers();
                INSTANCE.entityShadowTarget = null;
            }
            INSTANCE = null;
        }
    }

    public RenderTarget getShadowTarget(int i) {
        ensureGpuResources();
        // Out-of-range indices are clamped to 0..MAX_CASCADES-1 instead of throwing, as in the
        // other indexed getters.
        return cascades[Math.max(0, Math.min(i, MAX_CASCADES - 1))].target;
    }

    public RenderTarget getEntityTarget() { ensureGpuResources(); return entityShadowTarget; }

    public GpuBufferSlice getCasterMatrixSlice(int i) {
        ensureGpuResources();
        return shadowMatricesSlices[Math.max(0, Math.min(i, MAX_CASCADES - 1))];
    }

    public int getActiveCascadeCount() { return activeCascadeCount; }

    /**
     * Returns a new matrix on each call, relative to the current cameraWorld, or identity while
     * the cascade has no valid layout.
     */
    public Matrix4f getCameraRelativeProjViewMatrix(int i) {
        ensureGpuResources();
        CascadeState c = cascades[Math.max(0, Math.min(i, MAX_CASCADES - 1))];
        Matrix4f out = new Matrix4f();
        if (c.layoutValid) {
            buildCameraRelativeProjView(c, out);
        } else {
            out.identity();
        }
        return out;
    }

    public double getCameraWorldX() { return cameraWorld.x; }
    public double getCameraWorldY() { return cameraWorld.y; }
    public double getCameraWorldZ() { return cameraWorld.z; }

    /**
     * Per-update entry point. It resets caches on render-distance or level changes, picks the
     * light, computes weather and shade parameters, refreshes the water grid and rebuilds due
     * cascades. It returns the indices of the cascades whose layout was rebuilt, or an empty array
     * when there is no camera.
     */
    public int[] updateLightMatrix(LevelRenderState state) {
        ensureGpuResources();
        lightMatrixUploadedThisFrame = false;
        SkyRenderState sky = state.skyRenderState;
        CameraRenderState cam = state.cameraRenderState;


        // Falls back to 8 chunks when the client options are not available yet.
        int renderChunks = net.minecraft.client.Minecraft.getInstance().options != null ? net.minecraft.client.Minecraft.getInstance().options.getEffectiveRenderDistance() : 8;
        int wantedCascades = 1;
        if (renderChunks != cachedRenderDist || wantedCascades != activeCascadeCount) {
            invalidateAll();
            // Must follow invalidateAll, which sets cachedRenderDist to -1; the reverse order
            // would invalidate again on every call.
            cachedRenderDist = renderChunks;
        }
        activeCascadeCount = wantedCascades;
        // Keeps cascades beyond the active count invalid; with one cascade this loop does nothing.
        for (int i = activeCascadeCount; i < MAX_CASCADES; i++) {
            invalidateCascade(cascades[i], i);
        }

        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.getInstance().level;
        // A new or null level drops every cascade and forces the water grid to resample from
        // scratch.
        if (level != cachedLevel) {
            cachedLevel = level;
            lastWaterGridTick = Long.MIN_VALUE;
            cachedWaterGridOriginX = Integer.MIN_VALUE;
            cachedWaterGridOriginZ = Integer.MIN_VALUE;
            invalidateAll();
        }
        // Long.MIN_VALUE stands for "no tick". markCascadesStale and pickCascade test for it and
        // skip their tick-based logic.
        long tick = level != null ? level.getGameTime() : Long.MIN_VALUE;
        // Without a level, 1000 is used; useMoon then falls back to the sun's height instead of
        // the clock.
        float dayTime = cachedLevel != null ? (float) (cachedLevel.getOverworldClockTime() % 24000L) : 1000f;

        // Cache light direction — only recompute when moving significantly
        setSunDir(sky.sunAngle, rawSunDir);
        // Both directions are unit vectors (see setSunDir), so the dot product below is the cosine
        // of the angle between them.
        setSunDir(sky.moonAngle, rawMoonDir);
        // When both bodies sit low, the moon direction becomes the exact opposite of the sun.
        if (rawMoonDir.y < MIN_LIGHT_ELEV && rawSunDir.y < -MIN_LIGHT_ELEV) rawMoonDir.set(rawSunDir).negate();
        // With a level, the moon is used from tick 13000 to 23000 of the day, inclusive.
        boolean useMoon = cachedLevel != null ? dayTime >= 13000f && dayTime <= 23000f : rawSunDir.y < -0.05f;
        lightDir.set(useMoon ? rawMoonDir : rawSunDir);
        // Raises a low light to elevation 0.08 and renormalizes. For example (1, 0, 0) becomes
        // about (0.9968, 0.0797, 0), so shadows never stretch along the horizon.
        if (lightDir.y < MIN_LIGHT_ELEV) { lightDir.y = MIN_LIGHT_ELEV; lightDir.normalize(); }

        // Dot threshold 0.9995 ≈ 1.8 degrees
        boolean lightChanged = !lightStateInitialized
                || useMoon != cachedUseMoon
                || lightDir.dot(cachedLightDir) < 0.9995f;
        if (lightChanged) {
            cachedLightDir.set(lightDir);
            cachedUseMoon = useMoon;
            lightStateInitialized = true;
        } else {
            // Small drifts under the threshold reuse the cached direction, so the light matrix
            // stays fixed between real changes.
            lightDir.set(cachedLightDir);
        }

        rainLevel = cachedLevel != null ? cachedLevel.getRainLevel(1f) : 0f;
        thunderLevel = cachedLevel != null ? cachedLevel.getThunderLevel(1f) : 0f;
        net.minecraft.world.entity.Entity cameraEntity = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
        // 1 when the camera entity's eyes are in water, otherwise 0; packed into the params vec4
        // at offset 352.
        cameraWaterLevel = cameraEntity != null && cameraEntity.isEyeInFluid(net.minecraft.tags.FluidTags.WATER) ? 1f : 0f;

        computeShadowParams(dayTime, useMoon);

        // Float copy used for the light basis and the view matrices.
        lightDirF.set((float) lightDir.x, (float) lightDir.y, (float) lightDir.z).normalize();

        Vector3f upRef = new Vector3f();
        // Uses world +Z as the reference when the light is nearly vertical, because a cross
        // product with +Y would then be close to zero.
        if (Math.abs(lightDirF.y) < 0.99f)
            upRef.set(0f, 1f, 0f);
        else
            upRef.set(0f, 0f, 1f);
        // right = up × dir and up = dir × right give an orthonormal light basis.
        // updateCascadeLayout relies on that to convert world positions to light space and back
        // with plain dot products.
        lightRightF.set(upRef).cross(lightDirF).normalize();
        lightUpF.set(lightDirF).cross(lightRightF).normalize();


        if (cam != null) {
            cameraWorld.set(cam.pos.x, cam.pos.y, cam.pos.z);
            // The water grid is only resampled when both a camera and a level exist; otherwise the
            // old heights stay in place.
            if (level != null) updateWaterHeightGrid(level, tick);
        }

        if (cam != null) {
            // Only recompute layout when camera moves a meaningful distance.
            boolean movedForLayout = !layoutCameraValid
                    || cameraWorld.distanceSquared(layoutCameraWorld) >= ShadowConfig.get().layoutUpdateDistSq;
            // The layout camera only moves when the camera has travelled at least ShadowConfig's
            // layoutUpdateDistSq (a squared distance) from it.
            if (movedForLayout) {
                layoutCameraWorld.set(cameraWorld);
                layoutCameraValid = true;
            }
            // Either a layout move or a light change makes every active cascade due right away via
            // markCascadesStale.
            if (movedForLayout || lightChanged) {
                markCascadesStale(tick);
            }
        }

        // Light, weather and shade values are already updated at this point, so an upload after
        // this early return still carries current values.
        if (cam == null) return new int[0];

        // A changed light rebuilds every active cascade at once; otherwise only the cascades that
        // are inactive or overdue are rebuilt.
        int[] toRefresh = lightChanged ? allActiveCascades() : chooseCascades(tick);
        float coverage = Math.min(CASCADE_FAR[0], Math.max(CASCADE_FAR[0], renderChunks * 16.0f + 16.0f));
        for (int ci : toRefresh) {
            updateCascadeLayout(ci, cam, coverage);
        }
        return toRefresh;
    }

    /**
     * Writes the per-cascade slices and then the full splits block using the caller's encoder, and
     * marks this frame's upload as done. The buffers are created first if needed.
     */
    public void uploadLightMatrix(CommandEncoder encoder) {
        ensureGpuResources();

        // std140 layout for the per-cascade UBO:
        //   mat4 lightProjView  (64 bytes, offset 0)
        //   vec4 lightDir       (16 bytes, offset 64, receiver normal offset texels in .w)
        //   vec4 params         (16 bytes, offset 80: strength + warmth + nightBlend + transition)
        for (int i = 0; i < MAX_CASCADES; i++) {
            CascadeState c = cascades[i];
            cascadeUploadBuf.rewind();

            if (c.layoutValid) {
                buildCameraRelativeProjView(c, scratch);
                // JOML's get(ByteBuffer) writes the column-major matrix at the current position
                // without moving it, hence the explicit position(64) afterwards.
                scratch.get(cascadeUploadBuf);
            } else {
                new Matrix4f().get(cascadeUploadBuf);
            }

            cascadeUploadBuf.position(64);
            cascadeUploadBuf.putFloat((float) lightDir.x);
            cascadeUploadBuf.putFloat((float) lightDir.y);
            cascadeUploadBuf.putFloat((float) lightDir.z);
            // A cascade with no valid layout sends a zero receiver offset along with its identity
            // matrix.
            cascadeUploadBuf.putFloat(c.layoutValid ? RECEIVER_NORMAL_OFFSET_TEXELS : 0f);
            // params: strength, warmth, nightBlend, transition.
            cascadeUploadBuf.putFloat(shadowStrength);
            cascadeUploadBuf.putFloat(shadowWarmth);
            cascadeUploadBuf.putFloat(shadowNightBlend);
            cascadeUploadBuf.putFloat(shadowTransition);
            // Rewound so the write starts from byte 0 of the 96-byte buffer.
            cascadeUploadBuf.rewind();
            encoder.writeToBuffer(shadowMatricesSlices[i], cascadeUploadBuf);
        }

        splitsUploadBuf.rewind();
        for (int i = 0; i < MAX_CASCADES; i++) {
            CascadeState c = cascades[i];
            // Each matrix is placed at i × 64 by hand, since get() does not advance the position.
            splitsUploadBuf.position(i * 64);
            if (c.layoutValid) {
                buildCameraRelativeProjView(c, scratch);
                scratch.get(splitsUploadBuf);
            } else {
                new Matrix4f().get(splitsUploadBuf);
            }
        }

        // One vec4 per cascade starting at 256; putFloat advances, so cascade i lands at 256 +
        // 16·i.
        splitsUploadBuf.position(256);
        for (CascadeState c : cascades) {
            splitsUploadBuf.putFloat(c.layoutValid ? c.texelWorldSize : 0f);
            splitsUploadBuf.putFloat(c.nearDist);
            splitsUploadBuf.putFloat(c.farDist);
            splitsUploadBuf.putFloat(c.active ? 1f : 0f);
        }
        splitsUploadBuf.position(320);
        splitsUploadBuf.putFloat((float) lightDir.x);
        splitsUploadBuf.putFloat((float) lightDir.y);
        splitsUploadBuf.putFloat((float) lightDir.z);
        splitsUploadBuf.putFloat(RECEIVER_NORMAL_OFFSET_TEXELS);
        splitsUploadBuf.position(336);
        splitsUploadBuf.putFloat(shadowStrength);
        splitsUploadBuf.putFloat(shadowWarmth);
        splitsUploadBuf.putFloat(shadowNightBlend);
        splitsUploadBuf.putFloat(shadowTransition);
        boolean hasEntities = true;
        splitsUploadBuf.position(352);
        splitsUploadBuf.putFloat(hasEntities ? 1f : 0f);
        splitsUploadBuf.putFloat(rainLevel);
        splitsUploadBuf.putFloat(thunderLevel);
        splitsUploadBuf.putFloat(cameraWaterLevel);
        splitsUploadBuf.position(368);
        splitsUploadBuf.putFloat((float) cameraWorld.x);
        splitsUploadBuf.putFloat((float) cameraWorld.y);
        splitsUploadBuf.putFloat((float) cameraWorld.z);
        // The shader clock shares the fourth float with the camera position in the cameraWorld
        // vec4.
        splitsUploadBuf.putFloat(VulkanShaderEngine.getTime());
        splitsUploadBuf.position(384);
        // The integer grid origin is sent as floats in the waterGrid vec4 so the shader can map
        // world X/Z to a grid cell.
        splitsUploadBuf.putFloat(waterGridOriginX);
        splitsUploadBuf.putFloat(waterGridOriginZ);
        splitsUploadBuf.putFloat(WATER_GRID_SIZE);
        splitsUploadBuf.putFloat(featureMask());
        splitsUploadBuf.position(WATER_GRID_DATA_OFFSET);
        // All 4096 heights are written in grid order from offset 400, filling the buffer up to
        // SPLITS_SIZE (16784 bytes).
        for (float waterSurfaceHeight : waterSurfaceHeights) splitsUploadBuf.putFloat(waterSurfaceHeight);
        splitsUploadBuf.rewind();
        encoder.writeToBuffer(shadowSplitSlice, splitsUploadBuf);

        lightMatrixUploadedThisFrame = true;
    }

    /**
     * Resamples the 64×64 water grid around the camera. This happens only when the grid origin
     * shifts or 20 ticks have passed since the last sample.
     */
    private void updateWaterHeightGrid(net.minecraft.client.multiplayer.ClientLevel level, long tick) {
        int cameraBlockX = (int) Math.floor(cameraWorld.x);
        int cameraBlockZ = (int) Math.floor(cameraWorld.z);
        // The origin snaps to 8-block steps and is centred 32 blocks behind the camera. For
        // example, camera X 100 gives floorDiv(100, 8) = 12, so 96 - 32 = 64, and the grid covers
        // X 64..127. Camera X -1 gives -8 - 32 = -40.
        int originX = Math.floorDiv(cameraBlockX, WATER_GRID_SIZE / 8) * (WATER_GRID_SIZE / 8) - WATER_GRID_SIZE / 2;
        int originZ = Math.floorDiv(cameraBlockZ, WATER_GRID_SIZE / 8) * (WATER_GRID_SIZE / 8) - WATER_GRID_SIZE / 2;
        boolean moved = originX != cachedWaterGridOriginX || originZ != cachedWaterGridOriginZ;
        // An unchanged origin resamples at most once every 20 ticks; a moved origin always
        // resamples.
        if (!moved && tick != Long.MIN_VALUE && tick - lastWaterGridTick < 20L) return;

        waterGridOriginX = originX;
        waterGridOriginZ = originZ;
        cachedWaterGridOriginX = originX;
        cachedWaterGridOriginZ = originZ;
        lastWaterGridTick = tick;

        // z is the outer loop, so index = z * 64 + x, matching the row-major order the shader
        // reads.
        int index = 0;
        for (int z = 0; z < WATER_GRID_SIZE; z++) {
            int worldZ = originZ + z;
            for (int x = 0; x < WATER_GRID_SIZE; x++) {
                int worldX = originX + x;
                // The WORLD_SURFACE heightmap gives the Y just above the highest non-air block, so
                // subtracting one addresses that block itself.
                int surfaceBlockY = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1;
                waterSamplePos.set(worldX, surfaceBlockY, worldZ);
                // A water block's surface is stored as its top face (Y + 1); -10000 marks columns
                // whose top block is not water.
                waterSurfaceHeights[index++] = level.getFluidState(waterSamplePos).is(net.minecraft.tags.FluidTags.WATER)
                        ? surfaceBlockY + 1.0f
                        : -10000.0f;
            }
        }
    }

    /**
     * Uploads with a fresh encoder only if uploadLightMatrix has not run since the last
     * updateLightMatrix.
     */
    public void ensureLightMatrixUploaded() {
        if (lightMatrixUploadedThisFrame) return;
        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        // The encoder is submitted even when the upload throws.
        try { uploadLightMatrix(enc); } finally { enc.submit(); }
    }

    /**
     * Returns 0 when shaders are disabled, ignoring every other toggle. Otherwise the bits add up,
     * e.g. shaders + shadows + waves = 1 | 2 | 16 = 19.
     */
    private static int featureMask() {
        net.velvaro.ferium.config.FeriumConfig config = net.velvaro.ferium.config.FeriumConfig.get();
        if (!config.enableShaders) return 0;
        int mask = FEATURE_SHADERS;
        if (config.enableShadows) mask |= FEATURE_SHADOWS;
        if (config.enableCaustics) mask |= FEATURE_CAUSTICS;
        if (config.enableWetness) mask |= FEATURE_WETNESS;
        if (config.enableWaterWaves) mask |= FEATURE_WAVES;
        return mask;
    }

    /**
     * Tests a world-space box against the cascade's last light volume. The box is shifted by that
     * cascade's layout camera to match the relative frame the volume was built in. Returns false
     * while the layout is invalid.
     */
    public boolean intersects(AABB box, int cascadeIndex) {
        CascadeState c = cascades[Math.max(0, Math.min(cascadeIndex, MAX_CASCADES - 1))];
        if (!c.layoutValid) return false;
        return c.volume.testAab(
                (float) (box.minX - c.layoutCameraWorld.x),
                (float) (box.minY - c.layoutCameraWorld.y),
                (float) (box.minZ - c.layoutCameraWorld.z),
                (float) (box.maxX - c.layoutCameraWorld.x),
                (float) (box.maxY - c.layoutCameraWorld.y),
                (float) (box.maxZ - c.layoutCameraWorld.z));
    }

    /**
     * Returns the cascade's version counter; any change means the culling volume differs from the
     * one a cached result was built against.
     */
    public long getSectionSnapshotKey(int cascadeIndex) {
        return snapshotVersions[Math.max(0, Math.min(cascadeIndex, MAX_CASCADES - 1))];
    }

    /**
     * Marks the cascade as drawn so pickCascade stops treating it as inactive. The refresh is
     * stamped with the current game tick, or 0 when there is no level.
     */
    public void markCascadeFresh(int cascadeIndex) {
        CascadeState c = cascades[Math.max(0, Math.min(cascadeIndex, MAX_CASCADES - 1))];
        c.active = true;
        c.lastRefreshTick = cachedLevel != null ? cachedLevel.getGameTime() : 0L;
    }

    /**
     * Builds the same light projection-view as layoutRelProjView, but with the light eye measured
     * from the current camera, so it takes positions relative to cameraWorld instead of the layout
     * camera.
     */
    private void buildCameraRelativeProjView(CascadeState c, Matrix4f out) {
        Vector3f origin = new Vector3f(0f, 0f, 0f);
        Vector3f lookTarget = new Vector3f(
                -lightDirF.x, -lightDirF.y, -lightDirF.z);
        // The view looks from the origin against the light direction, using the light-space up
        // axis as its up vector.
        Matrix4f viewCam = new Matrix4f().lookAt(origin, lookTarget, lightUpF);
        Vector3f relLightPos = new Vector3f(
                (float)(c.lightPosWorld.x - cameraWorld.x),
                (float)(c.lightPosWorld.y - cameraWorld.y),
                (float)(c.lightPosWorld.z - cameraWorld.z));
        // Translating by the negated relative light eye turns the origin-based lookAt into a view
        // from the light's position.
        viewCam.translate(-relLightPos.x, -relLightPos.y, -relLightPos.z);
        out.set(c.projection).mul(viewCam);
    }

    // Yaw applied to the horizontal part of the sun/moon orbit direction.
    private static final double ORBIT_YAW_RADIANS = Math.toRadians(-90.0);
    /**
     * With a yaw of -90°, the sine is -1 and the cosine is effectively 0, so the horizontal part
     * of the orbit lies along -X.
     */
    private static final double ORBIT_YAW_SIN = Math.sin(ORBIT_YAW_RADIANS);
    private static final double ORBIT_YAW_COS = Math.cos(ORBIT_YAW_RADIANS);

    /**
     * Maps an orbit angle to a unit direction (-sin a, cos a, ~0). For example, angle 0 gives (0,
     * 1, 0), straight up, and π/2 gives (-1, 0, ~0).
     */
    private static void setSunDir(float angleRadians, Vector3d out) {
        double horizontal = Math.sin(angleRadians);
        out.set(horizontal * ORBIT_YAW_SIN, Math.cos(angleRadians), horizontal * ORBIT_YAW_COS);
    }

    /**
     * Sets shadow strength, warmth, night blend and transition from the time of day. The moon
     * branch fades in over 13000–14000 and out over 22300–23000. The sun branches cover dawn, day
     * and dusk.
     */
    private void computeShadowParams(float dayTime, boolean useMoon) {
        if (useMoon) {
            float nightEnter = smoothstep(13000f, 14000f, dayTime);
            float nightExit = 1f - smoothstep(22300f, 23000f, dayTime);
            // For example, dayTime 18000 gives nightEnter 1 and nightExit 1, so strength is 0.84,
            // nightBlend 1 and transition 0.2. At 13000, strength is 0.16 and transition 0.95.
            shadowStrength = lerp(0.16f, 0.84f, nightEnter) * nightExit;
            shadowNightBlend = nightEnter * nightExit;
            shadowTransition = lerp(0.95f, 0.2f, nightEnter * nightExit);
            shadowWarmth = 0f;
            return;
        }

        if (dayTime >= 23000f || dayTime < 1000f) {
            // Times before 1000 are shifted by 24000 so that dawn runs from 23000 to 25000 in one
            // range. For example, dayTime 0 becomes 24000, giving t01 0.5, strength 0.675,
            // transition 0.5 and warmth 0.35.
            float t01 = smoothstep(23000f, 25000f, dayTime >= 23000f ? dayTime : dayTime + 24000f);
            shadowStrength = lerp(0.35f, 1.0f, t01);
            shadowNightBlend = 0f;
            shadowTransition = 1f - t01;
            shadowWarmth = t01 * 0.7f;
        } else if (dayTime >= 12000f) {
            // Dusk from 12000 to 13000 raises transition from 0.05 to 0.45 and warmth from 0 to
            // 0.25.
            float t01 = smoothstep(12000f, 13000f, dayTime);
            shadowStrength = 1.0f;
            shadowNightBlend = 0f;
            shadowTransition = lerp(0.05f, 0.45f, t01);
            shadowWarmth = lerp(0.0f, 0.25f, t01);
        } else {
            shadowStrength = 1.0f;
            shadowNightBlend = 0f;
            shadowTransition = 0.0f;
            // Warmth ramps from 0 at 1000 to 0.35 at 3000 and then holds until 12000.
            shadowWarmth = smoothstep(1000f, 3000f, dayTime) * 0.35f;
        }
    }

    /**
     * Picks at most one cascade from index 0 upward. A second cascade from index 1 is added only
     * when the first pick is 0 and more than one cascade is active. Returns an empty array when
     * nothing is due.
     */
    private int[] chooseCascades(long tick) {
        int primary = pickCascade(tick, 0);
        int secondary = -1;
        if (primary == 0 && activeCascadeCount > 1) {
            secondary = pickCascade(tick, 1);
        }
        if (secondary >= 0) return new int[]{primary, secondary};
        if (primary >= 0) return new int[]{primary};
        return new int[0];
    }

    private int[] allActiveCascades() {
        int[] indices = new int[activeCascadeCount];
        for (int i = 0; i < activeCascadeCount; i++) {
            indices[i] = i;
        }
        return indices;
    }

    /**
     * An inactive cascade from fromIndex onward wins first. Otherwise the cascade most overdue by
     * its refresh interval is chosen, or -1 if none is due or the tick is unknown.
     */
    private int pickCascade(long tick, int fromIndex) {
        for (int i = Math.max(0, fromIndex); i < activeCascadeCount; i++) {
            if (!cascades[i].active) return i;
        }
        if (tick == Long.MIN_VALUE) return -1;

        int best = -1;
        long bestOverdue = Long.MIN_VALUE;
        for (int i = Math.max(0, fromIndex); i < activeCascadeCount; i++) {
            // For example, with lastRefreshTick 100 and interval 2, tick 101 gives overdue -1
            // (skipped) and tick 102 gives 0 (chosen).
            long overdue = tick - (cascades[i].lastRefreshTick + REFRESH_INT[i]);
            if (overdue >= 0L && (best < 0 || overdue > bestOverdue)) {
                best = i;
                bestOverdue = overdue;
            }
        }
        return best;
    }

    /**
     * Backdates refresh stamps so every active cascade is overdue at this tick. Lower indices are
     * pushed back further, so they win the most-overdue comparison.
     */
    private void markCascadesStale(long tick) {
        if (tick == Long.MIN_VALUE) return;
        for (int i = 0; i < activeCascadeCount; i++) {
            // With one cascade at tick 500, the stamp becomes at most 500 - 2 - 1 = 497, so
            // overdue is 500 - 499 = 1. The min keeps an even older stamp unchanged.
            cascades[i].lastRefreshTick = Math.min(
                    cascades[i].lastRefreshTick,
                    tick - REFRESH_INT[i] - (activeCascadeCount - i));
        }
    }

    /**
     * Rebuilds one cascade's orthographic light frustum around the layout camera. It also stores
     * the matrices, culling volume, texel size and distances, and bumps its snapshot version.
     */
    private void updateCascadeLayout(int ci, CameraRenderState cam, float coverage) {
        CascadeState c = cascades[ci];

        float nearDist = c.nominalNear;
        // Only the last active cascade stretches to the coverage distance; earlier ones would stop
        // at their table far value. Either way, the far value is at least near + 1.
        float farDist = ci < activeCascadeCount - 1 ? CASCADE_FAR[ci] : Math.max(nearDist + 1.0f, coverage);
        // The covered distance is capped by the camera's far plane. For example, farDist 256 with
        // a camera far plane of 192 gives far 192.
        float far = Math.min(Math.max(nearDist + 1.0f, farDist), Math.max(nearDist + 1.0f, cam.depthFar));

        // XY snap step in texels.
        float blockMult = 2.0f;
        ShadowConfig cfg = ShadowConfig.get();
        // Falls back to the live camera when no layout camera has been recorded yet.
        Vector3d layoutCamera = layoutCameraValid ? layoutCameraWorld : cameraWorld;
        // Snap in light space relative to the last layout camera.
        double lx = lightRightF.x, ly = lightRightF.y, lz = lightRightF.z;
        double ux = lightUpF.x, uy = lightUpF.y, uz = lightUpF.z;
        double dx = lightDirF.x, dy = lightDirF.y, dz = lightDirF.z;
        // Dot products with the orthonormal basis give the layout camera's coordinates in light
        // space.
        double centerX = lx * layoutCamera.x + ly * layoutCamera.y + lz * layoutCamera.z;
        double centerY = ux * layoutCamera.x + uy * layoutCamera.y + uz * layoutCamera.z;

        Vector3d depthCamera = cfg.useCameraWorldForDepthZ ? cameraWorld : layoutCamera;
        // ShadowConfig chooses whether depth follows the live camera or the layout camera.
        double centerZ = dx * depthCamera.x + dy * depthCamera.y + dz * depthCamera.z;

        float halfExtent = Math.max(1.0f, far + cfg.xyPadding);
        // For example, halfExtent 268 on a 4096-texel map gives a texel of 536 / 4096 ≈ 0.1309
        // blocks and a snap step of ≈ 0.2617.
        float texel = (halfExtent * 2.0f) / c.mapSize;

        float snapSize = texel * blockMult;
        // Rounding the centre to whole two-texel steps keeps the texel grid fixed in world space,
        // so small camera moves do not make shadow edges shimmer.
        double cx = (double) Math.round(centerX / snapSize) * snapSize;
        double cy = (double) Math.round(centerY / snapSize) * snapSize;
        double cz = centerZ;  // depth is not snapped

        // Depth range of the ortho projection; the light sits at its midpoint.
        float depthPad = Math.max(cfg.depthPaddingBase, farDist * DEPTH_PADDING + cfg.depthPaddingExtra);
        // For example, farDist 256 with no extra padding gives depthPad 320. With halfExtent 268,
        // shadowDepth is 536 + 640 = 1176, placing the light 588 blocks from the centre.
        float shadowDepth = Math.max(16.0f, halfExtent * 2f + depthPad * 2f);
        float lightDist = shadowDepth * 0.5f;

        Vector3d worldStableCenter = new Vector3d();
        // Rebuilds the world position from the light-space coordinates; the basis is orthonormal,
        // so summing the axes scaled by each coordinate inverts the earlier dot products.
        worldStableCenter.add(lx * cx, ly * cx, lz * cx);
        worldStableCenter.add(ux * cy, uy * cy, uz * cy);
        worldStableCenter.add(dx * cz, dy * cz, dz * cz);
        Vector3d worldLightPos = new Vector3d(worldStableCenter);
        // The eye sits lightDist along the light direction, so the stable centre falls at the
        // middle of the 0.1..shadowDepth depth range.
        worldLightPos.add(dx * lightDist, dy * lightDist, dz * lightDist);
        c.layoutCameraWorld.set(layoutCameraWorld);
        c.stableCenterWorld.set(worldStableCenter);
        c.lightPosWorld.set(worldLightPos);

        // The final true selects JOML's zero-to-one depth range for the orthographic projection.
        c.projection.identity().ortho(-halfExtent, halfExtent, -halfExtent, halfExtent,
                NEAR_PLANE, shadowDepth, true);

        Vector3f origin = new Vector3f(0f, 0f, 0f);
        Vector3f lookTarget = new Vector3f(
                -lightDirF.x, -lightDirF.y, -lightDirF.z);
        Matrix4f viewLayout = new Matrix4f().lookAt(origin, lookTarget, lightUpF);
        Vector3f relLightPosLayout = new Vector3f(
                (float)(worldLightPos.x - c.layoutCameraWorld.x),
                (float)(worldLightPos.y - c.layoutCameraWorld.y),
                (float)(worldLightPos.z - c.layoutCameraWorld.z));
        viewLayout.translate(-relLightPosLayout.x, -relLightPosLayout.y, -relLightPosLayout.z);
        // Built relative to the layout camera. Unlike buildCameraRelativeProjView, it does not
        // change as the live camera moves between layouts.
        c.layoutRelProjView.set(c.projection).mul(viewLayout);
        c.volume.set(c.layoutRelProjView);
        c.layoutValid = true;
        c.halfExtent = halfExtent;
        c.texelWorldSize = texel;
        c.nearDist = nearDist;
        c.farDist = farDist;
        // Bumped so callers keyed on getSectionSnapshotKey notice the new culling volume.
        snapshotVersions[ci]++;
    }

    /**
     * Resets one cascade to inactive with identity matrices. A volume built from identity, and
     * layoutValid false, make intersects reject everything. The snapshot version is bumped.
     */
    private void invalidateCascade(CascadeState c, int i) {
        c.active = false;
        c.layoutValid = false;
        c.lastRefreshTick = Long.MIN_VALUE;
        c.projection.identity();
        c.layoutRelProjView.identity();
        c.volume.set(c.layoutRelProjView);
        snapshotVersions[i]++;
    }

    /**
     * Also forgets the layout camera and render distance, so the next updateLightMatrix call
     * reseeds both and rebuilds every cascade.
     */
    private void invalidateAll() {
        for (int i = 0; i < MAX_CASCADES; i++) {
            invalidateCascade(cascades[i], i);
        }
        layoutCameraValid = false;
        cachedRenderDist = -1;
    }

    public void forceInvalidateAll() {
        invalidateAll();
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float clamp01(float v) {
        return Math.max(0.0f, Math.min(1.0f, v));
    }

    /**
     * Clamped Hermite ramp 3t² − 2t³; for example t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
     */
    private static float smoothstep(float e0, float e1, float v) {
        float t = clamp01((v - e0) / (e1 - e0));
        return t * t * (3.0f - 2.0f * t);
    }
}
