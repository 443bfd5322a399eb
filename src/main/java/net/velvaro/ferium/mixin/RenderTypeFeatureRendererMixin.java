/*
 * Hooks four points of a render-type feature renderer's frame. The head of prepareGroup stores the
 * frame context, and getVertexBuilder may then hand out a fresh staged draw for the first-person
 * player while the flag is set. The return of prepareGroup pairs draws with render types in
 * EntityShadowTextureRegistry, and executeGroup replays the draws itself. finishExecute resets the
 * stored context, the player draw set and the registry. The flag must be set through the accessor
 * before the player is prepared and cleared afterward, or other draws are redirected too.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.velvaro.ferium.accessor.RenderTypeFeatureRendererAccessor;
import net.velvaro.ferium.accessor.RenderTypeFeatureRendererGroupAccessor;
import net.velvaro.ferium.shader.EntityShadowTextureRegistry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tracks first-person player draws so they are excluded from shadow geometry and
 * skipped in {@code executeGroup}.
 *
 * After {@code prepareGroup} runs, we walk {@code draws} and {@code drawRenderTypes}
 * of the last group in lockstep and register each pair with
 * {@link EntityShadowTextureRegistry}.
 */
@Mixin(RenderTypeFeatureRenderer.class)
public abstract class RenderTypeFeatureRendererMixin<Submit extends SubmitNode>
        implements RenderTypeFeatureRendererAccessor {

    /**
     * Holds group objects of the game's private group type, reached only through the accessor
     * interface that RenderTypeFeatureRendererGroupMixin adds to them.
     */
    @Shadow @Final private List<?> groups;

    /**
     * Context of the group being prepared. It is null before the first prepareGroup and after
     * finishExecute, and while it is null the vertex builder redirect does nothing.
     */
    private FeatureFrameContext ferium$context;
    /**
     * Draws handed out for the first-person player in this frame. Membership goes by the equals
     * and hashCode of Draw, and the synchronized wrapper guards each single add, contains or clear
     * call.
     */
    private final Set<StagedVertexBuffer.Draw> ferium$playerDraws
            = Collections.synchronizedSet(new HashSet<>());
    private boolean ferium$preparingPlayerInFirstPerson;

    @Override
    public void ferium$setPreparingPlayerInFirstPerson(boolean preparingPlayerInFirstPerson) {
        this.ferium$preparingPlayerInFirstPerson = preparingPlayerInFirstPerson;
    }

    @Inject(method = "prepareGroup", at = @At("HEAD"))
    private void onPrepareGroup(FeatureFrameContext context, List<Submit> submits,
                                boolean strictlyOrdered, CallbackInfo ci) {
        this.ferium$context = context;
    }

    /**
     * After {@code prepareGroup} builds draw lists, register each draw→renderType mapping in {@link EntityShadowTextureRegistry}.
     */
    @Inject(method = "prepareGroup", at = @At("RETURN"))
    private void onPrepareGroupReturn(FeatureFrameContext context, List<Submit> submits,
                                      boolean strictlyOrdered, CallbackInfo ci) {
        if (this.groups.isEmpty()) return;
        // The last group in groups is taken to be the one this prepareGroup call just built.
        Object group = this.groups.get(this.groups.size() - 1);
        RenderTypeFeatureRendererGroupAccessor ga =
                (RenderTypeFeatureRendererGroupAccessor) group;
        @SuppressWarnings("unchecked")
        List<StagedVertexBuffer.Draw> draws = (List<StagedVertexBuffer.Draw>) ga.ferium$getDraws();
        @SuppressWarnings("unchecked")
        List<PreparedRenderType> drawRenderTypes = (List<PreparedRenderType>) ga.ferium$getDrawRenderTypes();
        // The loop stops at the shorter list, so with 5 draws and 4 render types only indices 0 to
        // 3 are registered.
        for (int di = 0; di < draws.size() && di < drawRenderTypes.size(); di++) {
            EntityShadowTextureRegistry.register(draws.get(di), drawRenderTypes.get(di));
        }
    }

    /**
     * While preparing the first-person player, append its draws to the staged buffer and
     * mark them so {@code executeGroup} skips them and the shadow pass excludes them.
     */
    @Inject(method = "getVertexBuilder", at = @At("HEAD"), cancellable = true)
    private void redirectGetVertexBuilder(RenderType renderType,
                                          CallbackInfoReturnable<VertexConsumer> cir) {
        if (!this.ferium$preparingPlayerInFirstPerson || this.ferium$context == null) return;
        StagedVertexBuffer stagedBuffer = this.ferium$context.stagedVertexBuffer();
        // Quads are sorted by the current projection type's vertex sorting only for render types
        // that sort on upload; otherwise null goes to appendDraw.
        VertexSorting quadSorting = renderType.sortOnUpload()
                ? RenderSystem.getProjectionType().vertexSorting() : null;
        StagedVertexBuffer.Draw draw = stagedBuffer.appendDraw(
                renderType.format(), renderType.primitiveTopology(), quadSorting);
        // The draw is marked both here and in the registry, so executeGroup and the shadow pass
        // can each tell it apart.
        this.ferium$playerDraws.add(draw);
        EntityShadowTextureRegistry.exclude(draw);
        // Setting the return value cancels the original method, so the caller writes the player's
        // vertices into this new draw instead of the builder the game would have chosen.
        cir.setReturnValue(stagedBuffer.getVertexBuilder(draw));
    }

    /**
     * Replace the vanilla group execution with a direct draw loop over the group's
     * draw list that skips marked player draws.
     */
    @Inject(method = "executeGroup", at = @At("HEAD"), cancellable = true)
    private void onExecuteGroup(FeatureFrameContext context, int index, List<Submit> submits,
                                boolean strictlyOrdered, CallbackInfo ci) {
        // Cancelling first means the game's own body never runs for any group, including groups
        // with no player draws, so the loop below is the only drawing done for the group.
        ci.cancel();
        Object group = this.groups.get(index);
        RenderTypeFeatureRendererGroupAccessor ga =
                (RenderTypeFeatureRendererGroupAccessor) group;
        @SuppressWarnings("unchecked")
        List<StagedVertexBuffer.Draw> draws = (List<StagedVertexBuffer.Draw>) ga.ferium$getDraws();
        @SuppressWarnings("unchecked")
        List<PreparedRenderType> drawRenderTypes = (List<PreparedRenderType>) ga.ferium$getDrawRenderTypes();

        for (int i = 0; i < draws.size(); i++) {
            StagedVertexBuffer.Draw draw = draws.get(i);
            // Player draws still take up space in the staged buffer but are never drawn here.
            if (this.ferium$playerDraws.contains(draw)) continue;  // skip player draws

            // Render types are read at the same index as draws, which relies on the two lists
            // staying parallel.
            PreparedRenderType renderType = drawRenderTypes.get(i);
            StagedVertexBuffer.ExecuteInfo buf = context.stagedVertexBuffer().getExecuteInfo(draw);
            // A draw with no execute info is skipped without any error.
            if (buf != null) renderType.drawFromBuffer(buf);
        }
    }

    @Inject(method = "finishExecute", at = @At("HEAD"))
    private void onFinishExecute(FeatureFrameContext context, CallbackInfo ci) {
        // Clearing per-frame state here stops this frame's draws from matching next frame's draws
        // and starts the registry empty.
        this.ferium$context = null;
        this.ferium$playerDraws.clear();
        EntityShadowTextureRegistry.clear();
    }
}
