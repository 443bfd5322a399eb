// Stand-in for the game: the blocks the mod and the example name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block("air", RenderShape.INVISIBLE, false, 0);
    public static final Block STONE = solid("stone");
    public static final Block WATER = new LiquidBlock("water", Fluids.WATER, 0);
    public static final Block LAVA = new LiquidBlock("lava", Fluids.LAVA, 15);
    public static final Block SHORT_GRASS = new BushBlock("short_grass");
    public static final Block TALL_GRASS = new DoublePlantBlock("tall_grass");
    public static final Block OAK_LEAVES = new LeavesBlock("oak_leaves");
    public static final Block GLASS = clear("glass");
    public static final Block ICE = clear("ice");
    public static final Block PACKED_ICE = solid("packed_ice");
    public static final Block BLUE_ICE = solid("blue_ice");
    public static final Block COPPER_BLOCK = solid("copper_block");
    public static final Block IRON_BLOCK = solid("iron_block");
    public static final Block GOLD_BLOCK = solid("gold_block");
    public static final Block NETHERITE_BLOCK = solid("netherite_block");
    public static final Block DIAMOND_BLOCK = solid("diamond_block");
    public static final Block EMERALD_BLOCK = solid("emerald_block");
    public static final Block LAPIS_BLOCK = solid("lapis_block");
    public static final Block REDSTONE_BLOCK = solid("redstone_block");
    public static final Block AMETHYST_BLOCK = solid("amethyst_block");
    /**
     * These are plain blocks with none of the game's door, trapdoor or bars state properties, so
     * their states hold no facing, half or open values.
     */
    public static final Block IRON_DOOR = clear("iron_door");
    public static final Block IRON_TRAPDOOR = clear("iron_trapdoor");
    public static final Block IRON_BARS = clear("iron_bars");

    private static Block solid(String id) { return new Block(id, RenderShape.MODEL, true, 0); }
    private static Block clear(String id) { return new Block(id, RenderShape.MODEL, false, 0); }
}
