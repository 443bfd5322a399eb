/*
 * Tests how Ferium's shadows work together with Sodium's chunk renderer. liveSodium sets up a
 * renderer with two hand-built sections, and each test renders a frame or draws a layer, then
 * looks at the recorded passes by depth attachment or label. The tests cover the shadow pass going
 * through Sodium's renderer, a fallback when that renderer throws, the shadow bindings on Sodium's
 * terrain pipeline, and the terrain pass's target changing during the shadow pass.
 */
package net.velvaro.ferium.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.velvaro.ferium.TestGame;
import net.velvaro.ferium.shader.VulkanShadowPassManager;
import net.velvaro.ferium.shadow.ShadowEngine;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SodiumShadowTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    /**
     * Makes Sodium's renderer live with a built section whose facings of 8, 4 and 12 vertices start at base vertex 100, the
     * middle one hidden, and a local-index section of 4 vertices at base vertex 200.
     */
    static void liveSodium(DefaultChunkRenderer chunkRenderer) {
        SodiumWorldRenderer sodium = new SodiumWorldRenderer(chunkRenderer);
        RenderSection section = sodium.getRenderSectionManager().onSectionAdded(0, 4, 0);
        // The seven counts are vertex counts per facing, with only the first three in use.
        section.uploadMeshes(DefaultTerrainRenderPasses.SOLID, ByteBuffer.allocate(32 * 128), new int[]{8, 4, 12, 0, 0, 0, 0});
        long data = section.getRegion().getStorage(DefaultTerrainRenderPasses.SOLID).getDataPointer(section.getSectionIndex());
        // The facings lie one after another from base vertex 100: facing 0 at 100 (8 vertices),
        // facing 1 at 108 (4) and facing 2 at 112 (12).
        SectionRenderDataUnsafe.setBaseVertex(data, 100);
        // Mask bits 0 and 2 are set, so facings 0 and 2 are visible and the 4-vertex middle facing
        // is hidden.
        SectionRenderDataUnsafe.setSliceMask(data, 0b101);
        RenderSection local = sodium.getRenderSectionManager().onSectionAdded(1, 4, 0);
        local.uploadMeshes(DefaultTerrainRenderPasses.SOLID, ByteBuffer.allocate(32 * 4), new int[]{4, 0, 0, 0, 0, 0, 0});
        long localData = local.getRegion().getStorage(DefaultTerrainRenderPasses.SOLID).getDataPointer(local.getSectionIndex());
        SectionRenderDataUnsafe.setBaseVertex(localData, 200);
        SectionRenderDataUnsafe.setLocalBaseElement(localData, 0);
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // This renders one solid layer before setupTerrain, and that call records a Sodium terrain
        // pass, which the pipeline-bindings test reads.
        sodium.renderLayer(new ChunkRenderMatrices(new Matrix4f(), new Matrix4f()), DefaultTerrainRenderPasses.SOLID, 0, 70, 0,
                new FogParameters(1, 1, 1, 1, 0, 256), sampler);
        sodium.setupTerrain();
    }

    /**
     * Passes are matched by identity of the target's depth view, and each draw becomes a pair of
     * index count and base vertex.
     */
    private static List<List<Integer>> draws(RenderTarget target) {
        return TestGame.renderPasses().stream().filter(p -> p.descriptor.depthAttachment == target.getDepthTextureView())
                .flatMap(p -> p.draws.stream()).map(d -> List.of(d.count(), d.baseVertex())).toList();
    }

    /**
     * The static programs field is read by reflection, since field.get(null) works only on a
     * static. It is copied into a HashMap so that later calls compare against a snapshot, not a
     * live map.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> programs() throws Exception {
        Field field = ShaderChunkRenderer.class.getDeclaredField("programs");
        field.setAccessible(true);
        return new HashMap<>((Map<Object, Object>) field.get(null));
    }

    @Test
    void theShadowPassDrawsSodiumsSectionsThroughItsRenderer() throws Exception {
        liveSodium(new DefaultChunkRenderer());
        Map<Object, Object> programs = programs();
        TestGame.frame();
        RenderTarget cascade = ShadowEngine.getInstance().getShadowTarget(0);
        // Six indices per four vertices give 8 -> 12 at 100, 12 -> 18 at 112 and the local 4 -> 6
        // at 200. A set is compared because the order of draws is not checked.
        assertEquals(Set.of(List.of(12, 100), List.of(18, 112), List.of(6, 200)), Set.copyOf(draws(cascade)));
        // An unchanged map means the shadow pass added or replaced no entry in Sodium's programs.
        assertEquals(programs, programs());
        assertTrue(SodiumClientMod.options().performance.useBlockFaceCulling);
    }

    @Test
    void whenSodiumsRendererThrowsTheFallbackDrawsTheMergedVisibleFacings() {
        // The override throws only during the terrain shadow pass, so the rest of the frame
        // renders through Sodium normally.
        liveSodium(new DefaultChunkRenderer() {
            @Override
            public void render(ChunkRenderMatrices matrices, ChunkRenderListIterable renderLists, TerrainRenderPass pass, CameraTransform camera,
                               FogParameters fogParameters, boolean indexed, GpuSampler sampler, GpuBuffer uniformData, GpuBuffer sectionTimeInfo) {
                if (ShadowEngine.isTerrainShadowPass()) throw new IllegalStateException("official path broken");
                super.render(matrices, renderLists, pass, camera, fogParameters, indexed, sampler, uniformData, sectionTimeInfo);
            }
        });
        TestGame.frame();
        VulkanRenderPass fallback = TestGame.renderPasses().stream().filter(p -> p.descriptor.label.equals("Ferium Sodium Shadow Pass")).findFirst().orElseThrow();
        // The fallback draws the two visible facings of the first section in order, with the same
        // counts and bases as Sodium's path, and no draw at base vertex 200.
        assertEquals(List.of(List.of(12, 100), List.of(18, 112)), fallback.draws.stream().map(d -> List.of(d.count(), d.baseVertex())).toList());
    }

    @Test
    void sodiumsTerrainPipelineGetsTheShadowBindings() throws Exception {
        // Clearing first makes the Sodium terrain pass found below the one recorded by this test's
        // liveSodium call, not one left over from earlier frames.
        TestGame.device.submitted.clear();
        liveSodium(new DefaultChunkRenderer());
        ShadowEngine shadow = ShadowEngine.getInstance();
        VulkanRenderPass terrain = TestGame.renderPasses().stream().filter(p -> p.descriptor.label.equals("Sodium terrain")).findFirst().orElseThrow();
        // The programs map is keyed by terrain pass, and the solid pass's program has to carry the
        // shadow-splits layout.
        RenderPipeline program = (RenderPipeline) programs().get(DefaultTerrainRenderPasses.SOLID);
        assertTrue(program.bindGroupLayouts.contains(VulkanShadowPassManager.TERRAIN_SHADOW_SPLITS_LAYOUT));
        // The checks below compare by identity: the cascade and entity depth views, the split
        // slice and the first caster-matrix slice must be the exact objects bound to the pass.
        assertSame(shadow.getShadowTarget(0).getDepthTextureView(), terrain.textures.get("uShadowMap"));
        assertSame(shadow.getEntityTarget().getDepthTextureView(), terrain.textures.get("Sampler9"));
        assertSame(shadow.shadowSplitSlice, terrain.uniforms.get("TerrainShadowSplits"));
        assertSame(shadow.getCasterMatrixSlice(0), terrain.uniforms.get("ShadowMatrices"));
    }

    @Test
    void sodiumsTerrainTargetIsTheCascadeOnlyDuringTheShadowPass() {
        // The engine is initialized before its shadow targets are asked for.
        ShadowEngine.ensureInitialized();
        TerrainRenderPass pass = DefaultTerrainRenderPasses.SOLID;
        // Outside a shadow pass, the terrain pass renders into the main render target.
        assertSame(TestGame.minecraft.gameRenderer.mainRenderTarget(), pass.getTarget());
        ShadowEngine.beginTerrainPass(0);
        try {
            assertSame(ShadowEngine.getInstance().getShadowTarget(0), pass.getTarget());
        } finally {
            ShadowEngine.endShadowPass();
        }
    }
}
