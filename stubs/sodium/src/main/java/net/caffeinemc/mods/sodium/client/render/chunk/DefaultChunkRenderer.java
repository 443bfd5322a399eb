// Stand-in for Sodium: the chunk renderer: one render pass on the layer's target, and per region a batch of draws,
// one per visible facing of each section, through the shared quad indices.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Iterator;
import java.util.OptionalDouble;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.client.Minecraft;

public class DefaultChunkRenderer extends ShaderChunkRenderer {
    private final SharedQuadIndexBuffer sharedIndexBuffer = new SharedQuadIndexBuffer();

    /** Nothing is sorted per section here, so indexed rendering has no index buffers to use. */
    @Override
    public void render(ChunkRenderMatrices matrices, ChunkRenderListIterable renderLists, TerrainRenderPass pass, CameraTransform camera,
                       FogParameters fogParameters, boolean indexedRenderingEnabled, GpuSampler terrainSampler, GpuBuffer uniformData,
                       GpuBuffer sectionTimeInfo) {
        RenderPipeline program = compileProgram(pass);
        boolean useBlockFaceCulling = SodiumClientMod.options().performance.useBlockFaceCulling;
        RenderTarget target = pass.getTarget();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        DrawContext context = DrawContext.create();
        try (RenderPass renderPass = encoder.createRenderPass(RenderPassDescriptor.create(() -> "Sodium terrain")
                .withColorAttachment(target.getColorTextureView())
                .withDepthAttachment(target.getDepthTextureView(), OptionalDouble.empty()))) {
            renderPass.setPipeline(program);
            renderPass.setUniform("u_Globals", uniformData);
            renderPass.setUniform("u_SectionTimeInfo", sectionTimeInfo);
            renderPass.bindTexture("u_BlockTex", pass.getAtlas(), terrainSampler);
            renderPass.bindTexture("u_LightTex", Minecraft.getInstance().gameRenderer.lightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            context.setContext(renderPass, program);
            Iterator<ChunkRenderList> iterator = renderLists.iterator(pass.isTranslucent());
            while (iterator.hasNext()) {
                ChunkRenderList renderList = iterator.next();
                RenderRegion region = renderList.getRegion();
                SectionRenderDataStorage storage = region.getStorage(pass);
                if (storage == null || region.getResources() == null) continue;
                MultiDrawBatch batch = region.getCachedBatch(pass);
                if (!batch.isFilled) {
                    fillCommandBuffer(batch, region, storage, renderList, camera, pass, useBlockFaceCulling, false);
                }
                if (batch.isEmpty()) continue;
                sharedIndexBuffer.ensureCapacity(batch.getIndexBufferSize());
                renderPass.setIndexBuffer(sharedIndexBuffer.getBufferObject(), IndexType.INT);
                renderPass.setVertexBuffer(0, region.getResources().getGeometryBuffer().slice());
                context.updateData(region, camera);
                batch.draw(context);
            }
            context.endDraw();
        } finally {
            context.delete();
            encoder.submit();
        }
    }

    /**
     * useIndexedTessellation is never read in this stub, while Sodium uses it to pick a section's
     * own index data, which sorted translucent geometry needs, over the shared quad indices.
     */
    private static void fillCommandBuffer(MultiDrawBatch batch, RenderRegion region, SectionRenderDataStorage storage,
                                          ChunkRenderList renderList, CameraTransform camera, TerrainRenderPass pass,
                                          boolean useBlockFaceCulling, boolean useIndexedTessellation) {
        batch.isFilled = true;
        IntIterator sections = renderList.sectionsWithGeometryIterator();
        while (sections.hasNext()) {
            int sectionIndex = sections.nextInt();
            long data = storage.getDataPointer(sectionIndex);
            int slices = SectionRenderDataUnsafe.getSliceMask(data);
            if (useBlockFaceCulling) {
                slices &= visibleFaces(camera, region.getOriginX() + ((sectionIndex & 7) << 4),
                        region.getOriginY() + ((sectionIndex >> 6 & 3) << 4), region.getOriginZ() + ((sectionIndex >> 3 & 7) << 4));
            }
            long facingList = SectionRenderDataUnsafe.getFacingList(data);
            long baseVertex = SectionRenderDataUnsafe.getBaseVertex(data);
            for (int slot = 0; slot < ModelQuadFacing.COUNT; slot++) {
                long vertexCount = SectionRenderDataUnsafe.getVertexCount(data, slot);
                int facing = (int) (facingList >>> (slot * 8) & 0xFF);
                if (vertexCount > 0 && (slices >>> facing & 1) != 0) {
                    batch.put((int) (vertexCount >> 2) * 6, (int) baseVertex, (int) SectionRenderDataUnsafe.getBaseElement(data));
                }
                baseVertex += vertexCount;
            }
        }
    }

    /** The facings of a section at x, y, z (its block origin) that can face the camera. */
    private static int visibleFaces(CameraTransform camera, int x, int y, int z) {
        return 1 << ModelQuadFacing.UNASSIGNED.ordinal()
                | (camera.x() > x ? 1 : 0) << ModelQuadFacing.POS_X.ordinal()
                | (camera.y() > y ? 1 : 0) << ModelQuadFacing.POS_Y.ordinal()
                | (camera.z() > z ? 1 : 0) << ModelQuadFacing.POS_Z.ordinal()
                | (camera.x() < x + 16 ? 1 : 0) << ModelQuadFacing.NEG_X.ordinal()
                | (camera.y() < y + 16 ? 1 : 0) << ModelQuadFacing.NEG_Y.ordinal()
                | (camera.z() < z + 16 ? 1 : 0) << ModelQuadFacing.NEG_Z.ordinal();
    }
}
