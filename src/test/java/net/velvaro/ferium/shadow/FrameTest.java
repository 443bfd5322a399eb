/*
 * Runs frames of the test game and inspects what they recorded: the order of frame graph passes,
 * the draws and bound textures of each Vulkan render pass, and the raw bytes of the shadow
 * engine's uniform buffers. Most checks find a pass by its label through pass. They read floats at
 * fixed byte offsets of the shadow split buffer that splits returns. Two tests change FeriumConfig
 * and set it back at their end.
 */
package net.velvaro.ferium.shadow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderPipelines;
import net.velvaro.ferium.TestGame;
import net.velvaro.ferium.config.FeriumConfig;
import net.velvaro.ferium.shader.VulkanShaderEngine;
import net.velvaro.ferium.shader.VulkanShadowPassManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrameTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    /** The last render pass of the frame with that label: the shadow pass draws its sections under the same label first. */
    private static VulkanRenderPass pass(String label) {
        // Reducing to b keeps the last matching pass; orElseThrow fails the test when no pass has
        // that label.
        return TestGame.renderPasses().stream().filter(p -> p.descriptor.label.equals(label)).reduce((a, b) -> b).orElseThrow();
    }

    private static ByteBuffer splits() {
        return ShadowEngine.getInstance().shadowSplitSlice.buffer().data;
    }

    @Test
    void shadowPassRunsBeforeMainAndDrawsTheSectionsIntoTheCascade() {
        assertEquals(List.of("ferium:shadow_depth", "main", "ferium:volumetric_clouds"), TestGame.frame());
        ShadowEngine shadow = ShadowEngine.getInstance();
        RenderTarget cascade = shadow.getShadowTarget(0);
        // The shadow pass is found by its depth attachment, the same view object as cascade 0's
        // depth texture, rather than by its label.
        VulkanRenderPass shadowPass = TestGame.renderPasses().stream()
                .filter(p -> p.descriptor.depthAttachment == cascade.getDepthTextureView()).findFirst().orElseThrow();
        assertFalse(shadowPass.draws.isEmpty());
        assertTrue(shadowPass.draws.stream().allMatch(d -> d.pipeline() == VulkanShadowPassManager.shadowPipeline
                || d.pipeline() == VulkanShadowPassManager.shadowCutoutPipeline));
        assertSame(shadow.getCasterMatrixSlice(0), shadowPass.uniforms.get("ShadowMatrices"));
        // Day time 3000: the sun lights the level from above, and the caster block carries its direction too.
        ByteBuffer splits = splits();
        // The float at byte 324 of the split block must exceed 0.5 and equal the one at byte 68 of
        // cascade 0's caster block.
        assertTrue(splits.getFloat(324) > 0.5f);
        assertEquals(splits.getFloat(324), shadow.getCasterMatrixSlice(0).buffer().data.getFloat(68));
        // The float at byte 396 holds feature bits as a whole number: 1 | 2 | 4 | 8 | 16 is 31
        // with every feature on.
        assertEquals(1 | 2 | 4 | 8 | 16, (int) splits.getFloat(384 + 12));
        // The camera stands at x 4.5, z 4.5: the grid starts at -32, and the pool's surface at (9, 9) is y 66.
        assertEquals(-32f, splits.getFloat(384));
        // The grid has 64 floats a row from byte 400: for column (9, 9) the index is (9 + 32) * 64
        // + (9 + 32) = 2665, so the float sits at byte 400 + 4 * 2665 = 11060.
        assertEquals(66f, splits.getFloat(400 + 4 * ((9 + 32) * 64 + 9 + 32)));
        // Column (2, 2) gives index 34 * 64 + 34 = 2210, which is byte 9240.
        assertEquals(-10000f, splits.getFloat(400 + 4 * ((2 + 32) * 64 + 2 + 32)));
    }

    @Test
    void mainPassBindsTheShadowMapsAndTranslucentTerrainTheOpaqueScene() {
        TestGame.frame();
        ShadowEngine shadow = ShadowEngine.getInstance();
        RenderTarget main = TestGame.minecraft.gameRenderer.mainRenderTarget();
        VulkanRenderPass opaque = pass("Section layers for OPAQUE");
        for (String sampler : new String[]{"uShadowMap", "Sampler4", "Sampler6", "Sampler7", "Sampler8"}) {
            // All five samplers in the opaque pass are bound to one view, the depth texture of
            // cascade 0.
            assertSame(shadow.getShadowTarget(0).getDepthTextureView(), opaque.textures.get(sampler), sampler);
        }
        assertSame(shadow.getEntityTarget().getDepthTextureView(), opaque.textures.get("Sampler9"));
        assertFalse(opaque.textures.containsKey("uOpaqueColor"));
        VulkanRenderPass translucent = pass("Section layers for TRANSLUCENT");
        // Only the translucent pass gets the main target's colour and depth as the opaque scene;
        // the opaque pass has no uOpaqueColor.
        assertSame(main.getColorTextureView(), translucent.textures.get("uOpaqueColor"));
        assertSame(main.getDepthTextureView(), translucent.textures.get("uOpaqueDepth"));
        assertTrue(RenderPipelines.SOLID_TERRAIN.bindGroupLayouts.contains(VulkanShadowPassManager.TERRAIN_SHADOW_SPLITS_LAYOUT));
        assertFalse(RenderPipelines.SOLID_TERRAIN.bindGroupLayouts.contains(VulkanShadowPassManager.OPAQUE_COLOR_LAYOUT));
        assertTrue(RenderPipelines.TRANSLUCENT_TERRAIN.bindGroupLayouts.contains(VulkanShadowPassManager.OPAQUE_DEPTH_LAYOUT));
        assertTrue(RenderPipelines.getStaticPipelines().contains(VulkanShadowPassManager.shadowPipeline));
    }

    @Test
    void entityDrawsReachTheEntityShadowButNotTheFirstPersonPlayerOrVanillaShadows() {
        TestGame.frame();
        // Only the mob's box (6 quads) is drawn: the player's own avatar and the shadow pieces are not.
        VulkanRenderPass entityShadow = pass("Ferium Entity Shadow Pass");
        // 36 indices are one box: 6 quads of 6 indices each.
        assertEquals(List.of(36), entityShadow.draws.stream().map(VulkanRenderPass.Draw::count).toList());
        List<Integer> entityDraws = TestGame.renderPasses().stream().flatMap(p -> p.draws.stream())
                .filter(d -> d.pipeline() == RenderPipelines.ENTITY_CUTOUT).map(VulkanRenderPass.Draw::count).toList();
        assertEquals(List.of(36), entityDraws);
    }

    @Test
    void blockAndFluidQuadsCarryTheirMaterialIds() {
        TestGame.frame();
        Set<Integer> materials = new HashSet<>();
        for (String group : new String[]{"OPAQUE", "TRANSLUCENT"}) {
            for (VulkanRenderPass.Draw draw : pass("Section layers for " + group).draws) {
                ByteBuffer data = draw.vertexBuffer().buffer().data;
                // Each quad has 6 indices and 4 vertices, so a count of 36 reads 36 / 6 * 4 = 24
                // vertices; vertices are 32 bytes and the material id is byte 27 of each, masked
                // with 0xFF so that 128 reads as 128, not -128.
                for (int v = 0; v < draw.count() / 6 * 4; v++) materials.add(data.get((draw.baseVertex() + v) * 32 + 27) & 0xFF);
            }
        }
        // Stone 0 (128 under the pool, with the underwater bit), the bush 1, leaves 2, water 3, lava 4, iron 10.
        assertEquals(Set.of(0, 128, 1, 2, 3, 4, 10), materials);
    }

    @Test
    void shaderTimeAdvancesBetweenFramesInBothBuffers() throws Exception {
        TestGame.frame();
        float before = VulkanShaderEngine.getTime();
        // The 0.1 bound below leaves 20 ms of this 120 ms sleep as slack for timer granularity.
        Thread.sleep(120);
        TestGame.frame();
        float time = VulkanShaderEngine.getTime();
        assertTrue(time - before >= 0.1f, "time " + before + " -> " + time);
        // The same time must appear at byte 380 of the split block and at byte 216 of the cloud
        // pass's CloudParams.
        assertEquals(time, splits().getFloat(380));
        assertEquals(time, pass("Ferium Volumetric Clouds").uniforms.get("CloudParams").buffer().data.getFloat(216));
    }

    @Test
    void shadersSwitchOffAndOnWithTheSettings() {
        FeriumConfig.get().enableShaders = false;
        assertEquals(List.of("main", "clouds"), TestGame.frame());
        // With shaders off the feature bits at byte 396 are 0; with caustics off they are 27,
        // which is 31 without bit 4.
        assertEquals(0, (int) splits().getFloat(384 + 12));
        FeriumConfig.get().enableShaders = true;
        FeriumConfig.get().enableCaustics = false;
        assertEquals(List.of("ferium:shadow_depth", "main", "ferium:volumetric_clouds"), TestGame.frame());
        assertEquals(1 | 2 | 8 | 16, (int) splits().getFloat(384 + 12));
        FeriumConfig.get().enableCaustics = true;
    }
}
