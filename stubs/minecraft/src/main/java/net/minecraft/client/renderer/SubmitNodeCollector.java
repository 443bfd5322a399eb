// Stand-in for the game: collects what the frame submits for the feature renderers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class SubmitNodeCollector {
    public final List<ModelFeatureRenderer.Submit<?>> models = new ArrayList<>();

    public <S> void submitModel(S state, PoseStack pose, RenderType renderType, AABB box) {
        models.add(new ModelFeatureRenderer.Submit<>(state, new Matrix4f(pose.last()), renderType, box));
    }
}
