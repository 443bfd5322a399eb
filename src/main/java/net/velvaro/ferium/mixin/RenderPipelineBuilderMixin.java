/*
 * Rewrites terrain render pipelines just before the builder produces them, so vanilla and Sodium
 * terrain shaders receive the shadow-related bind group layouts from VulkanShadowPassManager. The
 * injection at the head of build edits the builder's shadowed fields, and build then reads them as
 * if the caller had set them. Pipelines whose id fails the terrain name tests are left untouched.
 * So is every pipeline while the manager's layouts are still null after initLayouts. Shadow-pass
 * pipelines also get the manager's shadow depth state, culling turned off and a shader define.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.velvaro.ferium.compat.SodiumCompat;
import net.velvaro.ferium.shader.VulkanShadowPassManager;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderPipeline.Builder.class)
public abstract class RenderPipelineBuilderMixin {

    private static final Logger FERIUM_LOGGER = LogUtils.getLogger();

    /**
     * Shadowed builder state. Reassigning these Optionals replaces what the caller configured, and
     * an empty location means there is no id to match, so nothing is changed.
     */
    @Shadow
    private Optional<Identifier> location;

    @Shadow
    private Optional<List<BindGroupLayout>> bindGroupLayouts;

    @Shadow
    private Optional<DepthStencilState> depthStencilState;

    @Shadow
    private Optional<Boolean> cull;

    @Inject(method = "build", at = @At("HEAD"))
    private void onBuild(CallbackInfoReturnable<RenderPipeline> cir) {
        if (this.location.isPresent()) {
            Identifier id = this.location.get();
            String namespace = id.getNamespace();
            String path = id.getPath();

            // Handle vanilla terrain shaders.
            boolean isMinecraftTerrain = "minecraft".equals(namespace) && (path.contains("_terrain") || path.contains("wireframe"));

            // Handle Sodium terrain shaders.
            boolean isSodiumTerrain = "sodium".equals(namespace) && (
                path.contains("_terrain") ||
                path.contains("terrain") ||
                path.equals("pipeline/shadow") ||
                path.equals("pipeline/shadow_cutout")
            );

            // Sodium shadow shaders.
            boolean isSodiumShadowTerrain = "sodium".equals(namespace) && (
                path.equals("pipeline/shadow") ||
                path.equals("pipeline/shadow_cutout")
            );

            // Sodium shadow paths also pass the Sodium terrain test, so they enter this branch
            // too. Example: a minecraft path containing "translucent_terrain" matches "_terrain"
            // and sets isTranslucent and so wantsShadowMatrices, which adds six layouts. A Sodium
            // "terrain" path built outside a shadow cascade gets only the splits, shadow map and
            // cascades layouts.
            if (isMinecraftTerrain || isSodiumTerrain) {
                boolean isTranslucent = path.contains("translucent_terrain");
                // isRenderingShadowCascade is read at build time, so a Sodium terrain pipeline
                // built while a cascade is rendering is built as a shadow pipeline.
                boolean isShadowPass = isSodiumShadowTerrain ||
                    (isSodiumTerrain && SodiumCompat.isRenderingShadowCascade());
                boolean wantsShadowMatrices = isTranslucent || isShadowPass;

                // Initialize layouts if needed
                VulkanShadowPassManager.initLayouts();

                // Check initialization
                if (VulkanShadowPassManager.TERRAIN_SHADOW_SPLITS_LAYOUT == null ||
                        VulkanShadowPassManager.SHADOW_MAP_LAYOUT == null ||
                        VulkanShadowPassManager.TERRAIN_SHADOW_CASCADES_LAYOUT == null ||
                        VulkanShadowPassManager.OPAQUE_COLOR_LAYOUT == null ||
                        VulkanShadowPassManager.OPAQUE_DEPTH_LAYOUT == null) {
                    // Returning here leaves the builder exactly as the caller configured it, so
                    // the pipeline is built without any Ferium layouts.
                    return;
                }

                // Override depth state and disable culling for shadow pass rendering.
                if (isShadowPass) {
                    // These are set before build reads the fields, so the caller's own
                    // depth-stencil and cull settings are discarded for shadow pipelines.
                    this.depthStencilState = Optional.of(VulkanShadowPassManager.shadowDepthState);
                    this.cull = Optional.of(false);
                    // Mark shadow pipelines with a define so shaders can detect the shadow pass.
                    ((RenderPipeline.Builder)(Object)this).withShaderDefine("FERIUM_SHADOW_PASS");
                }

                if (this.bindGroupLayouts.isPresent()) {
                    // The layouts are copied into an ArrayList so they can be edited whatever kind
                    // of list the builder held, and then any Ferium layouts already present are
                    // stripped. remove drops only the first equal entry of each, which keeps a
                    // builder built twice from collecting duplicates as long as each layout
                    // appeared once.
                    List<BindGroupLayout> list = new ArrayList<>(this.bindGroupLayouts.get());
                    list.remove(VulkanShadowPassManager.SHADOW_MATRICES_LAYOUT);
                    list.remove(VulkanShadowPassManager.SHADOW_MAP_LAYOUT);
                    list.remove(VulkanShadowPassManager.TERRAIN_SHADOW_SPLITS_LAYOUT);
                    list.remove(VulkanShadowPassManager.TERRAIN_SHADOW_CASCADES_LAYOUT);
                    list.remove(VulkanShadowPassManager.OPAQUE_COLOR_LAYOUT);
                    list.remove(VulkanShadowPassManager.OPAQUE_DEPTH_LAYOUT);

                    // Layouts are appended after the caller's own in a fixed order: shadow
                    // matrices when wanted, then splits, shadow map and cascades, then opaque
                    // colour and depth for translucent terrain.
                    if (wantsShadowMatrices) {
                        list.add(VulkanShadowPassManager.SHADOW_MATRICES_LAYOUT);
                    }
                    list.add(VulkanShadowPassManager.TERRAIN_SHADOW_SPLITS_LAYOUT);
                    list.add(VulkanShadowPassManager.SHADOW_MAP_LAYOUT);
                    list.add(VulkanShadowPassManager.TERRAIN_SHADOW_CASCADES_LAYOUT);
                    if (isTranslucent) {
                        list.add(VulkanShadowPassManager.OPAQUE_COLOR_LAYOUT);
                        list.add(VulkanShadowPassManager.OPAQUE_DEPTH_LAYOUT);
                    }

                    this.bindGroupLayouts = Optional.of(list);
                } else {
                    // With no layouts configured, the list holds only Ferium's layouts, in the
                    // same order as the branch above.
                    List<BindGroupLayout> list = new ArrayList<>();
                    if (wantsShadowMatrices) {
                        list.add(VulkanShadowPassManager.SHADOW_MATRICES_LAYOUT);
                    }
                    list.add(VulkanShadowPassManager.TERRAIN_SHADOW_SPLITS_LAYOUT);
                    list.add(VulkanShadowPassManager.SHADOW_MAP_LAYOUT);
                    list.add(VulkanShadowPassManager.TERRAIN_SHADOW_CASCADES_LAYOUT);
                    if (isTranslucent) {
                        list.add(VulkanShadowPassManager.OPAQUE_COLOR_LAYOUT);
                        list.add(VulkanShadowPassManager.OPAQUE_DEPTH_LAYOUT);
                    }
                    this.bindGroupLayouts = Optional.of(list);
                }
            }
        }
    }
}
