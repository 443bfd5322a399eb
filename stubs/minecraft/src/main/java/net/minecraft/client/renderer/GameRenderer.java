// Stand-in for the game: the game renderer's main target, lightmap and camera.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final RenderTarget mainRenderTarget;
    private final GpuTextureView lightmap;
    private final Camera mainCamera = new Camera();

    public GameRenderer(int width, int height) {
        mainRenderTarget = new RenderTarget("Main", width, height, true, GpuFormat.RGBA8_UNORM);
        lightmap = RenderSystem.getDevice().createTextureView(
                RenderSystem.getDevice().createTexture(() -> "Lightmap", 5, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GpuTextureView lightmap() {
        return lightmap;
    }

    public Camera mainCamera() {
        return mainCamera;
    }
}
