// Stand-in for the game: a fluid type; a flowing fluid is the same fluid as its source.
package net.minecraft.world.level.material;

public class Fluid {
    private final Fluid source;
    private final FluidState defaultState = new FluidState(this);

    public Fluid(Fluid source) { this.source = source == null ? this : source; }

    public boolean isSame(Fluid other) { return other.source == source; }
    public FluidState defaultFluidState() { return defaultState; }
}
