// Stand-in for Sodium: what a batch draws with: the render pass and program, and the region and camera of the draws.
package net.caffeinemc.mods.sodium.client.gpu.device.context;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

public class DrawContext {
    public RenderPass pass;
    public RenderPipeline pipeline;
    public RenderRegion region;
    public CameraTransform camera;

    public static DrawContext create() {
        return new DrawContext();
    }

    public void setContext(RenderPass pass, RenderPipeline pipeline) {
        this.pass = pass;
        this.pipeline = pipeline;
    }

    public void updateData(RenderRegion region, CameraTransform camera) {
        this.region = region;
        this.camera = camera;
    }

    public void endDraw() {
        region = null;
        camera = null;
    }

    public void delete() {
        pass = null;
        pipeline = null;
    }
}
