/*
 * Turns off the ferium.sodiumTerrainShadows property and checks that the first cascade is still
 * drawn into. No pass into it may be labelled Sodium or Ferium Sodium, and Ferium's own shadow
 * pipeline has to draw at least once.
 */
package net.velvaro.ferium.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.velvaro.ferium.TestGame;
import net.velvaro.ferium.shader.VulkanShadowPassManager;
import net.velvaro.ferium.shadow.ShadowEngine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SodiumTerrainShadowsOffTest {
    @BeforeAll
    static void start() throws Exception {
        // The property is set before TestGame.start, so it is in place when the game starts.
        System.setProperty("ferium.sodiumTerrainShadows", "false");
        TestGame.start();
    }

    @Test
    void theGamesSectionsAreDrawnIntoTheCascadeInstead() {
        SodiumShadowTest.liveSodium(new DefaultChunkRenderer());
        TestGame.frame();
        RenderTarget cascade = ShadowEngine.getInstance().getShadowTarget(0);
        List<VulkanRenderPass> shadowPasses = TestGame.renderPasses().stream()
                .filter(p -> p.descriptor.depthAttachment == cascade.getDepthTextureView()).toList();
        // Without this check, the two noneMatch and anyMatch checks below could not fail on a
        // cascade that received no passes at all.
        assertFalse(shadowPasses.isEmpty());
        assertTrue(shadowPasses.stream().noneMatch(p -> p.descriptor.label.startsWith("Sodium") || p.descriptor.label.startsWith("Ferium Sodium")));
        // Pipelines are compared by identity with the shadow manager's static pipeline.
        assertTrue(shadowPasses.stream().flatMap(p -> p.draws.stream()).anyMatch(d -> d.pipeline() == VulkanShadowPassManager.shadowPipeline));
    }
}
