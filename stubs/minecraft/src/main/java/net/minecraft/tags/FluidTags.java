// Stand-in for the game: the fluid tags the mod reads.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>(Set.of(Fluids.WATER, Fluids.FLOWING_WATER));
    public static final TagKey<Fluid> LAVA = new TagKey<>(Set.of(Fluids.LAVA, Fluids.FLOWING_LAVA));
}
