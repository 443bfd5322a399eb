// Stand-in for the game: a two-block-tall plant whose states carry the half they are.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoublePlantBlock extends BushBlock {
    public static final Property<DoubleBlockHalf> HALF = new Property<>("half");

    public DoublePlantBlock(String id) {
        super(id);
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }
}
