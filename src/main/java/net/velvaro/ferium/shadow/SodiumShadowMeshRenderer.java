/*
 * Builds a triangle-free quad mesh of every exposed face of opaque full-cube blocks in a box
 * around the shadow camera, uploads it to a GPU vertex buffer, and draws it into one shadow
 * cascade's colour and depth targets with the shadow pipeline. render is the entry point: it asks
 * needsRebuild whether the cached mesh is stale, calls rebuild (which feeds replaceMesh) when it
 * is, then issues one indexed draw. All state is static and shared between calls: the vertex
 * buffer, its index count and the level, block centre and game time it was built for. closeMesh is
 * the only place the GPU buffer is released, and replaceMesh always calls it before storing a new
 * one.
 */
package net.velvaro.ferium.shadow;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.velvaro.ferium.shader.VulkanShadowPassManager;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Experimental shadow depth path that builds a CPU mesh of exposed full-block faces around the
 * camera and draws it into a shadow cascade. It is disabled by default and bounded by a quad limit.
 */
public final class SodiumShadowMeshRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Disabled by default; opt in with -Dferium.sodiumShadowMesh=true.
    private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("ferium.sodiumShadowMesh", "false"));
    /**
     * Horizontal half-width of the scanned box in blocks; with the default 56 the box spans 113
     * blocks on X and on Z.
     */
    private static final int RADIUS = Integer.getInteger("ferium.sodiumShadowMeshRadius", 56);
    /**
     * Vertical half-height in blocks, further clamped to the level's build range in rebuild.
     */
    private static final int VERTICAL_RADIUS = Integer.getInteger("ferium.sodiumShadowMeshVerticalRadius", 80);
    /**
     * Camera movement, per axis and in whole blocks, that forces a rebuild; with 8, a mesh built
     * at x=100 is reused at x=107 and rebuilt at x=108.
     */
    private static final int REBUILD_DISTANCE = Integer.getInteger("ferium.sodiumShadowMeshRebuildDistance", 8);
    /**
     * Game ticks after which the mesh is rebuilt even if the camera has not moved.
     */
    private static final int REBUILD_TICKS = Integer.getInteger("ferium.sodiumShadowMeshRebuildTicks", 20);
    /**
     * Upper bound on emitted faces; once reached, rebuild stops scanning and keeps only the faces
     * found so far.
     */
    private static final int MAX_QUADS = Integer.getInteger("ferium.sodiumShadowMeshMaxQuads", 180_000);

    /**
     * Owned by this class and replaced wholesale on every rebuild; null means there is nothing to
     * draw.
     */
    private static GpuBuffer vertexBuffer;
    /**
     * Six indices per quad, matching the sequential quad index buffer used in render.
     */
    private static int indexCount;
    private static ClientLevel cachedLevel;
    private static int cachedCenterX;
    private static int cachedCenterY;
    private static int cachedCenterZ;
    /**
     * Starts at Long.MIN_VALUE, but the first call rebuilds anyway because vertexBuffer is still
     * null.
     */
    private static long cachedGameTime = Long.MIN_VALUE;
    /**
     * Shared by render and rebuild, so only the first failure from either is logged.
     */
    private static boolean warned;

    private SodiumShadowMeshRenderer() {
    }

    /**
     * Returns false when this path did not draw and the caller should fall back (disabled, no
     * shadow engine, no level, pipeline or chunk info missing, or a draw failure); returns true
     * when the cascade was handled, including when the mesh is empty.
     */
    public static boolean render(ShadowEngine shadow, int cascadeIdx, GpuSampler sampler) {
        if (!ENABLED || shadow == null) return false;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Without a level the cached buffer belongs to a world that is gone, so it is released
        // here.
        if (level == null) {
            closeMesh();
            return false;
        }

        // Camera position is floored to block coordinates so the rebuild test and the scan box use
        // whole blocks.
        int centerX = floor(shadow.getCameraWorldX());
        int centerY = floor(shadow.getCameraWorldY());
        int centerZ = floor(shadow.getCameraWorldZ());
        long gameTime = level.getGameTime();
        if (needsRebuild(level, centerX, centerY, centerZ, gameTime)) {
            rebuild(level, centerX, centerY, centerZ, gameTime);
        }
        // An empty mesh is treated as handled: there is nothing to draw, and the caller should not
        // fall back.
        if (vertexBuffer == null || indexCount <= 0) return true;

        VulkanShadowPassManager.init();
        if (VulkanShadowPassManager.shadowPipeline == null) return false;

        // Supplies the ChunkSection uniform the shadow pipeline expects; one entry with an
        // identity matrix and zero offsets, since vertices are written in absolute block
        // coordinates.
        GpuBufferSlice[] chunkInfo = createChunkInfo(minecraft);
        if (chunkInfo.length == 0) return false;

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            // Depth has no clear value, so the mesh is depth-tested against and written into
            // whatever the cascade already contains.
            RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "Ferium Sodium CPU Shadow Mesh")
                    .withColorAttachment(shadow.getShadowTarget(cascadeIdx).getColorTextureView())
                    .withDepthAttachment(shadow.getShadowTarget(cascadeIdx).getDepthTextureView(), OptionalDouble.empty())
                    .withRenderArea(new RenderPass.RenderArea(0, 0, shadow.getShadowTarget(cascadeIdx).width, shadow.getShadowTarget(cascadeIdx).height));

            try (RenderPass renderPass = encoder.createRenderPass(descriptor)) {
                renderPass.setPipeline(VulkanShadowPassManager.shadowPipeline);
                renderPass.setUniform("ShadowMatrices", shadow.getCasterMatrixSlice(cascadeIdx));
                GpuBuffer globals = RenderSystem.getGlobalSettingsUniform();
                if (globals != null) renderPass.setUniform("Globals", globals);
                renderPass.setUniform("ChunkSection", chunkInfo[0]);
                renderPass.setVertexBuffer(0, vertexBuffer.slice());
                // The shared sequential quad index buffer expands each four-vertex quad into two
                // triangles, so it must cover indexCount entries.
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                renderPass.setIndexBuffer(indices.getBuffer(indexCount), indices.type());
                renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
            }
        } catch (Throwable t) {
            warnOnce("Failed to render Sodium CPU shadow mesh", t);
            return false;
        } finally {
            // Submitting in finally keeps the encoder from being left open when the pass throws.
            encoder.submit();
        }
        return true;
    }

    private static boolean needsRebuild(ClientLevel level, int centerX, int centerY, int centerZ, long gameTime) {
        // A missing buffer or a different level always forces a rebuild before the distance and
        // time checks.
        if (vertexBuffer == null || level != cachedLevel) return true;
        if (Math.abs(centerX - cachedCenterX) >= REBUILD_DISTANCE
                || Math.abs(centerY - cachedCenterY) >= REBUILD_DISTANCE
                || Math.abs(centerZ - cachedCenterZ) >= REBUILD_DISTANCE) {
            return true;
        }
        return gameTime - cachedGameTime >= REBUILD_TICKS;
    }

    private static void rebuild(ClientLevel level, int centerX, int centerY, int centerZ, long gameTime) {
        ClientChunkCache chunks = level.getChunkSource();
        int minX = centerX - RADIUS;
        int maxX = centerX + RADIUS;
        // Y bounds are clamped to the level's height range so the section loop below never starts
        // outside it.
        int minY = Math.max(level.getMinY(), centerY - VERTICAL_RADIUS);
        int maxY = Math.min(level.getMaxY() - 1, centerY + VERTICAL_RADIUS);
        int minZ = centerZ - RADIUS;
        int maxZ = centerZ + RADIUS;

        // Initial capacity is the face limit, capped at 64,000, times four vertices times the
        // block format's vertex size, and never less than 1 MiB; the builder can grow past it.
        int initialBytes = Math.min(MAX_QUADS, 64_000) * 4 * DefaultVertexFormat.BLOCK.getVertexSize();
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(Math.max(initialBytes, 1 << 20));
        BufferBuilder builder = new BufferBuilder(byteBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.BLOCK);
        int quads = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();
        try {
            // Block bounds are converted to chunk and section coordinates so whole chunks and
            // sections can be skipped.
            int minChunkX = SectionPos.blockToSectionCoord(minX);
            int maxChunkX = SectionPos.blockToSectionCoord(maxX);
            int minChunkZ = SectionPos.blockToSectionCoord(minZ);
            int maxChunkZ = SectionPos.blockToSectionCoord(maxZ);
            int minSectionY = SectionPos.blockToSectionCoord(minY);
            int maxSectionY = SectionPos.blockToSectionCoord(maxY);

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    // Only fully loaded chunks are read; the false flag asks the cache not to load
                    // or generate missing ones.
                    LevelChunk chunk = chunks.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                    if (chunk == null) continue;

                    // Clips the scan box to this chunk's own block range so each block is visited
                    // once.
                    int blockMinX = Math.max(minX, chunk.getPos().getMinBlockX());
                    int blockMaxX = Math.min(maxX, chunk.getPos().getMaxBlockX());
                    int blockMinZ = Math.max(minZ, chunk.getPos().getMinBlockZ());
                    int blockMaxZ = Math.min(maxZ, chunk.getPos().getMaxBlockZ());

                    for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                        int sectionIndex = level.getSectionIndexFromSectionY(sectionY);
                        // Skips section Y values that fall outside this chunk's section array.
                        if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) continue;
                        LevelChunkSection section = chunk.getSection(sectionIndex);
                        // Air-only sections cannot contain a shadow cube, so they are skipped
                        // whole.
                        if (section == null || section.hasOnlyAir()) continue;

                        int blockMinY = Math.max(minY, SectionPos.sectionToBlockCoord(sectionY));
                        int blockMaxY = Math.min(maxY, SectionPos.sectionToBlockCoord(sectionY, 15));

                        for (int y = blockMinY; y <= blockMaxY; y++) {
                            int localY = SectionPos.sectionRelative(y);
                            for (int z = blockMinZ; z <= blockMaxZ; z++) {
                                int localZ = SectionPos.sectionRelative(z);
                                for (int x = blockMinX; x <= blockMaxX; x++) {
                                    int localX = SectionPos.sectionRelative(x);
                                    pos.set(x, y, z);
                                    BlockState state = section.getBlockState(localX, localY, localZ);
                                    if (!isShadowCube(level, pos, state)) continue;

                                    // A face is emitted only where the neighbour is not itself a
                                    // shadow cube; neighbours in unloaded chunks count as solid
                                    // and produce no face, while neighbours outside the build
                                    // height count as open and do.
                                    for (Direction direction : Direction.values()) {
                                        neighborPos.set(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ());
                                        if (!isShadowCube(level, chunks, neighborPos)) {
                                            addFace(builder, x, y, z, direction);
                                            quads++;
                                            // Scan order is X, then Z, then Y upward, so when the
                                            // cap is hit the kept faces are those from the lowest
                                            // chunk coordinates and lowest sections first.
                                            if (quads >= MAX_QUADS) {
                                                MeshData mesh = builder.build();
                                                replaceMesh(mesh, quads, level, centerX, centerY, centerZ, gameTime);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            MeshData mesh = builder.build();
            replaceMesh(mesh, quads, level, centerX, centerY, centerZ, gameTime);
        } catch (Throwable t) {
            warnOnce("Failed to rebuild Sodium CPU shadow mesh", t);
            closeMesh();
        } finally {
            // The vertex bytes live in this builder's memory, so it is closed only after
            // replaceMesh has uploaded them.
            byteBuffer.close();
        }
    }

    /**
     * Frees the old buffer and records the cache key before uploading; for example 1,000 quads
     * give indexCount 6,000.
     */
    private static void replaceMesh(MeshData mesh, int quads, ClientLevel level,
                                    int centerX, int centerY, int centerZ, long gameTime) {
        closeMesh();
        cachedLevel = level;
        cachedCenterX = centerX;
        cachedCenterY = centerY;
        cachedCenterZ = centerZ;
        cachedGameTime = gameTime;
        indexCount = quads * 6;
        // With no quads the cache key is still stored, but vertexBuffer stays null and indexCount
        // is zero.
        if (mesh == null || quads <= 0) return;

        // Closes the CPU-side mesh after its vertices are copied into the new GPU buffer.
        try (mesh) {
            ByteBuffer vertices = mesh.vertexBuffer();
            // An empty vertex buffer resets indexCount so render skips the draw.
            if (vertices == null || !vertices.hasRemaining()) {
                indexCount = 0;
                return;
            }
            vertexBuffer = RenderSystem.getDevice().createBuffer(() -> "ferium:sodium_cpu_shadow_mesh",
                    GpuBuffer.USAGE_VERTEX, vertices);
        }
    }

    /**
     * Reads the block atlas size at mip level 0 for the section info, falling back to 1 by 1 when
     * the atlas has no view.
     */
    private static GpuBufferSlice[] createChunkInfo(Minecraft minecraft) {
        GpuTextureView atlas = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        int atlasW = atlas != null ? atlas.getWidth(0) : 1;
        int atlasH = atlas != null ? atlas.getHeight(0) : 1;
        return RenderSystem.getDynamicUniforms().writeChunkSections(new DynamicUniforms.ChunkSectionInfo[]{
                new DynamicUniforms.ChunkSectionInfo(new Matrix4f(), 0, 0, 0, 1.0f, atlasW, atlasH)
        });
    }

    private static boolean isShadowCube(ClientLevel level, ClientChunkCache chunks, BlockPos pos) {
        // Positions above or below the build range are never solid, so faces facing out of the
        // world are kept.
        if (level.isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = chunks.getChunk(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()), ChunkStatus.FULL, false);
        if (chunk == null) return true; // Neighbours in unloaded chunks count as solid.
        BlockState state = chunk.getBlockState(pos);
        return isShadowCube(level, pos, state);
    }

    /**
     * A block casts mesh shadow only if it is non-air, drawn as a model, holds no fluid, occludes,
     * renders solid and has a full-cube collision shape; failing any one test leaves it out.
     */
    private static boolean isShadowCube(ClientLevel level, BlockPos pos, BlockState state) {
        return state != null
                && !state.isAir()
                && state.getRenderShape() == RenderShape.MODEL
                && state.getFluidState().isEmpty()
                && state.canOcclude()
                && state.isSolidRender()
                && state.isCollisionShapeFullBlock(level, pos);
    }

    /**
     * Emits one unit square on the given side of the block spanning (x,y,z) to (x+1,y+1,z+1), with
     * the direction's step vector as the normal.
     */
    private static void addFace(BufferBuilder builder, int x, int y, int z, Direction direction) {
        float x0 = x;
        float y0 = y;
        float z0 = z;
        float x1 = x + 1.0f;
        float y1 = y + 1.0f;
        float z1 = z + 1.0f;
        float nx = direction.getStepX();
        float ny = direction.getStepY();
        float nz = direction.getStepZ();

        switch (direction) {
            case DOWN -> {
                vertex(builder, x0, y0, z1, nx, ny, nz);
                vertex(builder, x1, y0, z1, nx, ny, nz);
                vertex(builder, x1, y0, z0, nx, ny, nz);
                vertex(builder, x0, y0, z0, nx, ny, nz);
            }
            case UP -> {
                vertex(builder, x0, y1, z0, nx, ny, nz);
                vertex(builder, x1, y1, z0, nx, ny, nz);
                vertex(builder, x1, y1, z1, nx, ny, nz);
                vertex(builder, x0, y1, z1, nx, ny, nz);
            }
            case NORTH -> {
                vertex(builder, x1, y0, z0, nx, ny, nz);
                vertex(builder, x1, y1, z0, nx, ny, nz);
                vertex(builder, x0, y1, z0, nx, ny, nz);
                vertex(builder, x0, y0, z0, nx, ny, nz);
            }
            case SOUTH -> {
                vertex(builder, x0, y0, z1, nx, ny, nz);
                vertex(builder, x0, y1, z1, nx, ny, nz);
                vertex(builder, x1, y1, z1, nx, ny, nz);
                vertex(builder, x1, y0, z1, nx, ny, nz);
            }
            case WEST -> {
                vertex(builder, x0, y0, z0, nx, ny, nz);
                vertex(builder, x0, y1, z0, nx, ny, nz);
                vertex(builder, x0, y1, z1, nx, ny, nz);
                vertex(builder, x0, y0, z1, nx, ny, nz);
            }
            case EAST -> {
                vertex(builder, x1, y0, z1, nx, ny, nz);
                vertex(builder, x1, y1, z1, nx, ny, nz);
                vertex(builder, x1, y1, z0, nx, ny, nz);
                vertex(builder, x1, y0, z0, nx, ny, nz);
            }
        }
    }

    /**
     * Fills every element of the block vertex format; only position and normal vary, while colour,
     * texture and light coordinates are constants.
     */
    private static void vertex(BufferBuilder builder, float x, float y, float z, float nx, float ny, float nz) {
        VertexConsumer vertex = builder.addVertex(x, y, z);
        vertex.setColor(255, 255, 255, 255);
        vertex.setUv(0.0f, 0.0f);
        vertex.setUv2(0, 0);
        vertex.setNormal(nx, ny, nz);
    }

    /**
     * Safe to call repeatedly: the buffer is closed only once and the count is always reset.
     */
    private static void closeMesh() {
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        indexCount = 0;
    }

    /**
     * A plain cast truncates toward zero, so negatives need correcting: -2.5 casts to -2, which is
     * greater than -2.5, giving -3; 2.5 casts to 2 and stays 2.
     */
    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static void warnOnce(String message, Throwable throwable) {
        if (!warned) {
            warned = true;
            LOGGER.warn("[Ferium] {}", message, throwable);
        }
    }
}
