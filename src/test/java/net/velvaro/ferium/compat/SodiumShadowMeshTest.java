/*
 * Turns on the ferium.sodiumShadowMesh property and checks that the shadow pass then draws a mesh
 * of the exposed full-block faces, built on the CPU, in one draw. It also checks that no Sodium
 * terrain pass with draws targets any depth view except the main render target's.
 */
package net.velvaro.ferium.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.velvaro.ferium.TestGame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SodiumShadowMeshTest {
    @BeforeAll
    static void start() throws Exception {
        // The property is set before TestGame.start, so it is in place when the game starts.
        System.setProperty("ferium.sodiumShadowMesh", "true");
        TestGame.start();
    }

    @Test
    void theExposedFacesOfFullBlocksAroundTheCameraAreDrawnInstead() {
        SodiumShadowTest.liveSodium(new DefaultChunkRenderer());
        TestGame.frame();
        // The pass is found by its label, and orElseThrow fails the test if the mesh pass never
        // ran.
        VulkanRenderPass mesh = TestGame.renderPasses().stream().filter(p -> p.descriptor.label.equals("Ferium Sodium CPU Shadow Mesh")).findFirst().orElseThrow();
        // The stone floor's 255 open tops (the iron block covers one) and 256 bottoms, and the iron block's top and four
        // sides; faces towards unloaded chunks count as closed.
        assertEquals(List.of(6 * (255 + 256 + 5)), mesh.draws.stream().map(VulkanRenderPass.Draw::count).toList());
        // A Sodium terrain pass with draws may only use the main depth view, so Sodium's own
        // terrain did not draw into a shadow target.
        assertTrue(TestGame.renderPasses().stream().noneMatch(p -> p.descriptor.label.equals("Sodium terrain") && !p.draws.isEmpty()
                && p.descriptor.depthAttachment != TestGame.minecraft.gameRenderer.mainRenderTarget().getDepthTextureView()));
    }
}
