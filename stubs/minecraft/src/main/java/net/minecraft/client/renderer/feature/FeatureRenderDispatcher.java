// Stand-in for the game: prepares the frame's submits into staged draws, then draws them in the main pass.
package net.minecraft.client.renderer.feature;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;

public class FeatureRenderDispatcher {
    private final StagedVertexBuffer stagedVertexBuffer = new StagedVertexBuffer();
    private final ModelFeatureRenderer modelFeatureRenderer = new ModelFeatureRenderer();
    private final SubmitNodeCollector submitNodeCollector = new SubmitNodeCollector();

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    /** Takes what was submitted since the last frame, writes its vertices and uploads them, so the draws exist before any frame pass runs. */
    public PreparedFrame prepare() {
        List<ModelFeatureRenderer.Submit<?>> models = List.copyOf(submitNodeCollector.models);
        submitNodeCollector.models.clear();
        stagedVertexBuffer.clear();
        FeatureFrameContext context = new FeatureFrameContext(stagedVertexBuffer);
        modelFeatureRenderer.prepareGroup(context, models, false);
        stagedVertexBuffer.upload();
        return new PreparedFrame(context, models);
    }

    public void execute(PreparedFrame frame) {
        modelFeatureRenderer.executeGroup(frame.context(), 0, frame.models(), false);
        modelFeatureRenderer.finishExecute(frame.context());
    }

    public record PreparedFrame(FeatureFrameContext context, List<ModelFeatureRenderer.Submit<?>> models) {
    }
}
