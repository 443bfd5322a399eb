// Stand-in for the game: draws models, here boxes, a quad per face (only the top face when the box is flat).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ModelFeatureRenderer extends RenderTypeFeatureRenderer<ModelFeatureRenderer.Submit<?>> {
    /** Per face: its corners (bit 0 max x, bit 1 max y, bit 2 max z), then its normal. Up comes first. */
    private static final int[][] FACES = {{2, 6, 7, 3, 0, 1, 0}, {0, 1, 5, 4, 0, -1, 0}, {0, 2, 3, 1, 0, 0, -1},
            {4, 5, 7, 6, 0, 0, 1}, {0, 4, 6, 2, -1, 0, 0}, {1, 3, 7, 5, 1, 0, 0}};

    @Override
    protected void prepareSubmit(Submit<?> submit) {
        prepareModel(submit);
    }

    public void prepareModel(Submit<?> submit) {
        VertexConsumer out = getVertexBuilder(submit.renderType());
        AABB b = submit.box();
        for (int f = 0; f < (b.minY == b.maxY ? 1 : 6); f++) {
            int[] face = FACES[f];
            for (int v = 0; v < 4; v++) {
                int c = face[v];
                Vector3f p = submit.pose().transformPosition((float) ((c & 1) == 0 ? b.minX : b.maxX),
                        (float) ((c & 2) == 0 ? b.minY : b.maxY), (float) ((c & 4) == 0 ? b.minZ : b.maxZ), new Vector3f());
                out.addVertex(p.x, p.y, p.z).setColor(-1).setUv(v == 1 || v == 2 ? 1 : 0, v < 2 ? 0 : 1).setNormal(face[4], face[5], face[6]);
            }
        }
    }

    public record Submit<S>(S state, Matrix4f pose, RenderType renderType, AABB box) implements SubmitNode {
    }
}
