package net.velvaro.ferium.mixin;

import net.minecraft.client.renderer.block.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the level that Sodium's block renderers mesh from (a field of their base class). */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext", remap = false)
public interface SodiumBlockRenderContextAccessorMixin {
    @Accessor(value = "level", remap = false)
    BlockAndTintGetter ferium$getLevel();
}
