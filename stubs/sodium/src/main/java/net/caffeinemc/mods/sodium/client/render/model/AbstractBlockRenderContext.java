// Stand-in for Sodium: what its block renderers share: the level a block is meshed from.
package net.caffeinemc.mods.sodium.client.render.model;

import net.minecraft.client.renderer.block.BlockAndTintGetter;

public abstract class AbstractBlockRenderContext {
    protected BlockAndTintGetter level;
}
