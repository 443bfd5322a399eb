// Stand-in for the game: the block tags the mod reads.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    public static final TagKey<Block> IMPERMEABLE = new TagKey<>(Set.of(Blocks.GLASS));
}
