/*
 * Builds the list of chunk-section draws for one shadow cascade, limited to the SOLID and CUTOUT
 * layers, and caches the work at two levels. A SectionSnapshot filters the view area's sections
 * per cascade with engine.intersects and keeps each list until engine.getSectionSnapshotKey for
 * that cascade changes. A CascadeRenderPlan per cascade holds the grouped draws and per-section
 * uniforms built from that list. The plan is compared and, on any mismatch, rebuilt while the
 * dispatcher is locked. Uniform slices are written fresh on every build call, even when a plan is
 * reused.
 */
package net.velvaro.ferium.shadow;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.velvaro.ferium.accessor.ViewAreaAccessor;

import org.joml.Matrix4f;

public final class ShadowSectionBuilder {
    /**
     * Every section info gets this same identity matrix; each section's position goes in through
     * its origin coordinates instead.
     */
    private static final Matrix4f IDENTITY_MV = new Matrix4f();
    /**
     * Only these layers get draws; every other layer keeps an empty group map in the plan.
     */
    private static final ChunkSectionLayer[] SHADOW_LAYERS = {ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT};

    /**
     * Replaced whenever the view area, the section storage or the active cascade count changes.
     */
    private SectionSnapshot currentSnapshot;
    /**
     * Indexed by cascade; a cascade outside 0..MAX_CASCADES-1 is never stored here.
     */
    private final CascadeRenderPlan[] cachedPlans = new CascadeRenderPlan[ShadowEngine.MAX_CASCADES];

    /**
     * Returns null when any argument, the section storage or the block atlas view is missing;
     * otherwise returns the cascade's draws from its cached or rebuilt plan.
     */
    public ChunkSectionsToRender build(Minecraft mc, ViewArea viewArea, SectionRenderDispatcher srd, ShadowEngine engine, int cascade) {
        if (mc == null || viewArea == null || srd == null || engine == null) return null;
        var sections = ((ViewAreaAccessor) viewArea).getSections();
        if (sections == null) return null;
        GpuTextureView atlasView = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        if (atlasView == null) return null;

        SectionSnapshot snapshot = getOrCreateSnapshot(viewArea, sections, engine);
        List<SectionRenderDispatcher.RenderSection> cascadeSections = snapshot.getSectionsForCascade(engine, cascade);
        return buildChunkSections(viewArea, sections, atlasView, srd, engine, cascade, cascadeSections);
    }

    private SectionSnapshot getOrCreateSnapshot(ViewArea viewArea, RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections, ShadowEngine engine) {
        // Compares by identity, so a new ViewArea or storage object always creates a new snapshot
        // even if its contents match.
        if (currentSnapshot != null && currentSnapshot.matches(viewArea, sections, engine)) return currentSnapshot;
        // A new snapshot drops every cached per-cascade list, while the plans in cachedPlans stay
        // and are checked separately against the new lists.
        currentSnapshot = new SectionSnapshot(viewArea, sections, engine.getActiveCascadeCount());
        return currentSnapshot;
    }

    private ChunkSectionsToRender buildChunkSections(ViewArea viewArea, RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections, GpuTextureView atlasView, SectionRenderDispatcher dispatcher, ShadowEngine engine, int cascade, List<SectionRenderDispatcher.RenderSection> renderSections) {
        int atlasW = atlasView.getWidth(0);
        int atlasH = atlasView.getHeight(0);
        // An out-of-range cascade gets a null plan, so a plan is built on every call and never
        // cached.
        CascadeRenderPlan plan = cascade >= 0 && cascade < cachedPlans.length ? cachedPlans[cascade] : null;
        // The dispatcher stays locked while the plan is compared and rebuilt, so all slice lookups
        // happen under its lock; the finally block unlocks it even if building throws.
        dispatcher.lock();
        try {
            // Any non-null reason, including "empty" when no plan exists, triggers a rebuild; only
            // whether the reason is null is used here.
            String mismatch = plan == null ? "empty" : plan.checkMismatch(viewArea, sections, engine, cascade, atlasView, atlasW, atlasH, renderSections, dispatcher);
            if (mismatch != null) {
                plan = buildPlan(viewArea, sections, atlasView, atlasW, atlasH, dispatcher, engine, cascade, renderSections);
                if (cascade >= 0 && cascade < cachedPlans.length) cachedPlans[cascade] = plan;
            }
        } finally {
            dispatcher.unlock();
        }
        // Runs outside the lock on every call and uploads the section infos again, even when the
        // plan was reused.
        return plan.createChunkSections();
    }

    private CascadeRenderPlan buildPlan(ViewArea viewArea, RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections, GpuTextureView atlasView, int atlasW, int atlasH, SectionRenderDispatcher dispatcher, ShadowEngine engine, int cascade, List<SectionRenderDispatcher.RenderSection> renderSections) {
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroups = new EnumMap<>(ChunkSectionLayer.class);
        // Every layer gets a map, so the map has a key for each layer even when only SOLID and
        // CUTOUT receive draws.
        for (ChunkSectionLayer l : ChunkSectionLayer.values()) drawGroups.put(l, new Int2ObjectOpenHashMap<>());
        List<DynamicUniforms.ChunkSectionInfo> sectionInfoList = new ArrayList<>();
        List<CandidateRecord> candidateList = new ArrayList<>();
        List<DrawRecord> drawList = new ArrayList<>();
        // Ends as the largest index count among draws that have no custom index buffer; it stays 0
        // if there are none.
        int maxIndices = 0;
        for (SectionRenderDispatcher.RenderSection rs : renderSections) {
            BlockPos origin = rs.getRenderOrigin();
            SectionMesh mesh = rs.getSectionMesh();
            // Every section is recorded, even one without a mesh, so checkMismatch can compare the
            // whole list position by position.
            candidateList.add(new CandidateRecord(rs, mesh, origin.getX(), origin.getY(), origin.getZ()));
            if (mesh == null || !mesh.hasRenderableLayers()) continue;
            // A section's uniform entry is added only when its first usable layer is found, and
            // both of its layers then share that index.
            int sectionInfoIdx = -1;
            for (ChunkSectionLayer layer : SHADOW_LAYERS) {
                SectionMesh.SectionDraw sd = mesh.getSectionDraw(layer);
                SectionRenderDispatcher.RenderSectionBufferSlice slice = dispatcher.getRenderSectionSlice(mesh, layer);
                // A layer is skipped when it has no draw, no slice, or needs a custom index buffer
                // that its slice lacks.
                if (sd == null || slice == null || (sd.hasCustomIndexBuffer() && slice.indexBuffer() == null)) continue;
                if (sectionInfoIdx < 0) {
                    sectionInfoIdx = sectionInfoList.size();
                    sectionInfoList.add(new DynamicUniforms.ChunkSectionInfo(IDENTITY_MV, origin.getX(), origin.getY(), origin.getZ(), 1.0f, atlasW, atlasH));
                }
                VertexFormat fmt = layer.pipeline().getVertexFormatBinding(0);
                GpuBuffer vb = slice.vertexBuffer();
                // Draws are grouped by vertex buffer, and for custom indices also by index buffer
                // and index type, so draws on the same buffers share one list.
                int groupKey = 5363 + vb.hashCode();
                GpuBuffer ib = null;
                IndexType indexType = null;
                int firstIdx = 0;
                if (!sd.hasCustomIndexBuffer()) {
                    maxIndices = Math.max(maxIndices, sd.indexCount());
                } else {
                    ib = slice.indexBuffer();
                    indexType = sd.indexType();
                    groupKey = 31 * groupKey + ib.hashCode();
                    groupKey = 31 * groupKey + indexType.hashCode();
                    // Converts the byte offset into an index count; for example, an offset of 1200
                    // with 4-byte indices gives firstIdx 300.
                    firstIdx = (int)(slice.indexBufferOffset() / indexType.bytes);
                }
                // Converts the byte offset into a vertex count; for example, offset 4096 with a
                // 32-byte vertex size gives baseVertex 128.
                int baseVertex = (int)(slice.vertexBufferOffset() / fmt.getVertexSize());
                // An effectively final copy lets the lambda pick this section's uniform slice out
                // of the array it receives at draw time.
                int uboIdx = sectionInfoIdx;
                List<RenderPass.Draw<GpuBufferSlice[]>> draws = drawGroups.get(layer).computeIfAbsent(groupKey, k -> new ArrayList<>());
                draws.add(new RenderPass.Draw<>(0, vb, ib, indexType, firstIdx, sd.indexCount(), baseVertex, (ubos, uploader) -> uploader.upload("ChunkSection", ubos[uboIdx])));
                // Keeps the buffers and byte offsets seen now, so later checks notice when a
                // mesh's slice has moved or been replaced.
                drawList.add(new DrawRecord(mesh, layer, sd, vb, slice.vertexBufferOffset(), ib, slice.indexBufferOffset()));
            }
        }
        // candidateCount equals the candidate array length, and renderableCount counts the
        // sections that got at least one draw.
        return new CascadeRenderPlan(viewArea, sections, cascade, atlasView, atlasW, atlasH, candidateList.toArray(new CandidateRecord[0]), drawList.toArray(new DrawRecord[0]), drawGroups, maxIndices, sectionInfoList.toArray(new DynamicUniforms.ChunkSectionInfo[0]), renderSections.size(), sectionInfoList.size());
    }

    private static final class SectionSnapshot {
        final ViewArea viewArea;
        final RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;
        final int activeCascades;
        /**
         * One lazily built list per cascade; each stays null until that cascade is first
         * requested.
         */
        final List<SectionRenderDispatcher.RenderSection>[] perCascade;
        final long[] snapshotKeys;

        @SuppressWarnings("unchecked")
        SectionSnapshot(ViewArea viewArea, RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections, int activeCascades) {
            this.viewArea = viewArea;
            this.sections = sections;
            this.activeCascades = activeCascades;
            this.perCascade = new List[activeCascades];
            this.snapshotKeys = new long[activeCascades];
            // The reuse check also needs a non-null list, so an engine key equal to Long.MIN_VALUE
            // still causes the first build.
            for (int i = 0; i < snapshotKeys.length; i++) snapshotKeys[i] = Long.MIN_VALUE;
        }

        boolean matches(ViewArea va, RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sec, ShadowEngine engine) {
            // The cascade count has to match because perCascade and snapshotKeys are sized by it.
            return this.viewArea == va && this.sections == sec && this.activeCascades == engine.getActiveCascadeCount();
        }

        List<SectionRenderDispatcher.RenderSection> getSectionsForCascade(ShadowEngine engine, int cascade) {
            // An out-of-range cascade gets an immutable empty list and nothing is cached for it.
            if (cascade < 0 || cascade >= activeCascades) return List.of();
            long key = engine.getSectionSnapshotKey(cascade);
            List<SectionRenderDispatcher.RenderSection> cached = perCascade[cascade];
            if (cached != null && snapshotKeys[cascade] == key) return cached;
            List<SectionRenderDispatcher.RenderSection> result = new ArrayList<>();
            // Walks the whole storage, skips null slots, and keeps the sections whose bounding box
            // the engine reports as intersecting this cascade.
            for (SectionRenderDispatcher.RenderSection rs : sections) {
                if (rs == null) continue;
                if (!engine.intersects(rs.getBoundingBox(), cascade)) continue;
                result.add(rs);
            }
            perCascade[cascade] = result;
            snapshotKeys[cascade] = key;
            return result;
        }
    }

    private static final class CascadeRenderPlan {
        final ViewArea viewArea;
        final RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;
        final int cascadeIndex;
        final GpuTextureView atlasView;
        final int atlasW, atlasH;
        final CandidateRecord[] candidates;
        final DrawRecord[] draws;
        final EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroups;
        final int maxIndices;
        final DynamicUniforms.ChunkSectionInfo[] sectionInfos;
        final int candidateCount, renderableCount;

        CascadeRenderPlan(ViewArea viewArea, RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections, int cascadeIndex, GpuTextureView atlasView, int atlasW, int atlasH, CandidateRecord[] candidates, DrawRecord[] draws, EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroups, int maxIndices, DynamicUniforms.ChunkSectionInfo[] sectionInfos, int candidateCount, int renderableCount) {
            this.viewArea = viewArea;
            this.sections = sections;
            this.cascadeIndex = cascadeIndex;
            this.atlasView = atlasView;
            this.atlasW = atlasW;
            this.atlasH = atlasH;
            this.candidates = candidates;
            this.draws = draws;
            this.drawGroups = drawGroups;
            this.maxIndices = maxIndices;
            this.sectionInfos = sectionInfos;
            this.candidateCount = candidateCount;
            this.renderableCount = renderableCount;
        }

        /**
         * Returns the first reason found, or null when the plan still fits. Identity and size
         * checks run before the per-section loop and the per-draw loop. A reordered list counts as
         * a mismatch because candidates are compared by position.
         */
        String checkMismatch(ViewArea otherViewArea, RotatingSectionStorage<SectionRenderDispatcher.RenderSection> otherSections, ShadowEngine engine, int otherCascade, GpuTextureView otherAtlas, int otherAtlasW, int otherAtlasH, List<SectionRenderDispatcher.RenderSection> renderSections, SectionRenderDispatcher dispatcher) {
            if (this.viewArea != otherViewArea) return "view";
            if (this.sections != otherSections) return "sections";
            if (this.cascadeIndex != otherCascade) return "cascade";
            if (this.atlasView != otherAtlas || this.atlasW != otherAtlasW || this.atlasH != otherAtlasH) return "atlas";
            // Checking the length first keeps renderSections.get(i) within bounds in the loop
            // below.
            if (this.candidates.length != renderSections.size()) return "count";
            for (int i = 0; i < candidates.length; i++) {
                String r = candidates[i].mismatch(renderSections.get(i));
                if (r != null) return r;
            }
            // Each draw is checked against the dispatcher's current slice, which catches buffers
            // that moved even when the sections themselves are unchanged.
            for (DrawRecord d : draws) {
                String r = d.mismatch(dispatcher);
                if (r != null) return r;
            }
            return null;
        }

        ChunkSectionsToRender createChunkSections() {
            // The returned slices follow the order of sectionInfos, which matches the uboIdx
            // values captured in the draw lambdas.
            GpuBufferSlice[] slices = RenderSystem.getDynamicUniforms().writeChunkSections(sectionInfos);
            return new ChunkSectionsToRender(atlasView, drawGroups, maxIndices, slices);
        }
    }

    /**
     * mismatch fails if the section object differs, its mesh was swapped, or its render origin
     * moved since the plan was built.
     */
    private record CandidateRecord(SectionRenderDispatcher.RenderSection section, SectionMesh mesh, int ox, int oy, int oz) {
        String mismatch(SectionRenderDispatcher.RenderSection other) {
            if (this.section != other) return "section-ref";
            if (this.section.getSectionMesh() != this.mesh) return "mesh";
            BlockPos p = this.section.getRenderOrigin();
            if (p.getX() != this.ox || p.getY() != this.oy || p.getZ() != this.oz) return "origin";
            return null;
        }
    }

    /**
     * mismatch fails if the layer's draw no longer equals the recorded one, its slice is gone, or
     * the vertex buffer or offset changed.
     */
    private record DrawRecord(SectionMesh mesh, ChunkSectionLayer layer, SectionMesh.SectionDraw draw, GpuBuffer vb, long vbOffset, GpuBuffer ib, long ibOffset) {
        String mismatch(SectionRenderDispatcher d) {
            if (!draw.equals(mesh.getSectionDraw(layer))) return "draw";
            SectionRenderDispatcher.RenderSectionBufferSlice s = d.getRenderSectionSlice(mesh, layer);
            if (s == null) return "slice";
            if (s.vertexBuffer() != vb || s.vertexBufferOffset() != vbOffset) return "vertex";
            // Index buffer and offset are compared only for custom-index draws, since the other
            // draws recorded no index buffer.
            if (draw.hasCustomIndexBuffer()) {
                if (s.indexBuffer() != ib || s.indexBufferOffset() != ibOffset) return "index";
            }
            return null;
        }
    }
}
