// Stand-in for the game: the fluid types.
package net.minecraft.world.level.material;

/**
 * These fluids are plain objects here, while Minecraft creates each one through its fluid
 * registry.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid(null);
    public static final Fluid WATER = new Fluid(null);
    public static final Fluid FLOWING_WATER = new Fluid(WATER);
    public static final Fluid LAVA = new Fluid(null);
    public static final Fluid FLOWING_LAVA = new Fluid(LAVA);
}
