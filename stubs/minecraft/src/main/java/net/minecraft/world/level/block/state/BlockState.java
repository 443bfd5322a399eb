// Stand-in for the game: a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) { this.block = block; this.values = values; }

    public Block getBlock() { return block; }
    public boolean is(TagKey<Block> tag) { return tag.values().contains(block); }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public int getLightEmission() { return block.getLightEmission(); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    /**
     * A missing property gives null here, where the game throws.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) { return (T) values.get(property); }
    public boolean isAir() { return block == Blocks.AIR; }
    public RenderShape getRenderShape() { return block.getRenderShape(); }
    /**
     * These three all return the block's one solid flag and ignore level and pos; the game derives
     * each from shapes and properties.
     */
    public boolean canOcclude() { return block.isSolid(); }
    public boolean isSolidRender() { return block.isSolid(); }
    public boolean isCollisionShapeFullBlock(BlockAndTintGetter level, BlockPos pos) { return block.isSolid(); }

    public <T> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Object> copy = new HashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }
}
