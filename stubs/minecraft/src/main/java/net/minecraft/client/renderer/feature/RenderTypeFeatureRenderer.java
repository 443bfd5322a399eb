// Stand-in for the game: a feature renderer that writes its submits into staged draws, one per render type in a group.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

public abstract class RenderTypeFeatureRenderer<Submit extends SubmitNode> {
    private final List<Group> groups = new ArrayList<>();
    private FeatureFrameContext context;
    private Group building;
    private boolean strictlyOrdered;

    protected abstract void prepareSubmit(Submit submit);

    public void prepareGroup(FeatureFrameContext context, List<Submit> submits, boolean strictlyOrdered) {
        this.context = context;
        this.strictlyOrdered = strictlyOrdered;
        building = new Group();
        groups.add(building);
        for (Submit submit : submits) prepareSubmit(submit);
    }

    /** The builder of the group's draw for this render type (the last draw only, when strictly ordered), appending one if needed. */
    public VertexConsumer getVertexBuilder(RenderType renderType) {
        int i = building.drawRenderTypes.size() - 1;
        while (!strictlyOrdered && i >= 0 && !building.drawRenderTypes.get(i).renderType().equals(renderType)) i--;
        if (i < 0 || !building.drawRenderTypes.get(i).renderType().equals(renderType)) {
            building.draws.add(context.stagedVertexBuffer().appendDraw(renderType.format(), renderType.primitiveTopology(),
                    renderType.sortOnUpload() ? RenderSystem.getProjectionType().vertexSorting() : null));
            building.drawRenderTypes.add(renderType.prepare());
            i = building.draws.size() - 1;
        }
        return context.stagedVertexBuffer().getVertexBuilder(building.draws.get(i));
    }

    public void executeGroup(FeatureFrameContext context, int index, List<Submit> submits, boolean strictlyOrdered) {
        Group group = groups.get(index);
        for (int i = 0; i < group.draws.size(); i++) {
            StagedVertexBuffer.ExecuteInfo info = context.stagedVertexBuffer().getExecuteInfo(group.draws.get(i));
            if (info != null) group.drawRenderTypes.get(i).drawFromBuffer(info);
        }
    }

    public void finishExecute(FeatureFrameContext context) {
        groups.clear();
    }

    static final class Group {
        private final List<StagedVertexBuffer.Draw> draws = new ArrayList<>();
        private final List<PreparedRenderType> drawRenderTypes = new ArrayList<>();
    }
}
