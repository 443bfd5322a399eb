// Stand-in for the game: submits an entity's box model, and a flat quad for each shadow piece, at its camera-relative position.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public class EntityRenderDispatcher {
    public static final Identifier SHADOW_TEXTURE = Identifier.parse("minecraft:textures/misc/shadow.png");

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate((float) x, (float) y, (float) z);
        float w = state.width / 2;
        collector.submitModel(state, pose, RenderType.entityCutout(state.texture), new AABB(-w, 0, -w, w, state.height, w));
        for (EntityRenderState.ShadowPiece p : state.shadowPieces) {
            // Shadow pieces use the cutout entity render type here, whereas the game draws them
            // with its own shadow render type.
            collector.submitModel(state, pose, RenderType.entityCutout(SHADOW_TEXTURE), new AABB(p.relativeX() - p.radius(), p.relativeY(),
                    p.relativeZ() - p.radius(), p.relativeX() + p.radius(), p.relativeY(), p.relativeZ() + p.radius()));
        }
        pose.popPose();
    }
}
