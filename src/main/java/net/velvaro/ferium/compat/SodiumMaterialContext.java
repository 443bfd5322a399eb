package net.velvaro.ferium.compat;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Thread-local context tracking the current block or fluid material being
 * rendered, so it can be packed into the material bits of a quad.
 *
 * <h2>Bit layout written by {@link #applyMaterialBits(int)}</h2>
 * <pre>
 *   bit     3 : UNDERWATER flag  (0x08)
 *   bits 16–23: materialID       (0–255)
 * </pre>
 *
 * <h2>materialID values</h2>
 * <ul>
 *   <li>{@code 0}  → OPAQUE — everything not matched below</li>
 *   <li>{@code 1}  → FOLIAGE — bush blocks</li>
 *   <li>{@code 2}  → LEAVES — leaf blocks</li>
 *   <li>{@code 3}  → WATER — water fluid</li>
 *   <li>{@code 4}  → lava fluid</li>
 *   <li>{@code 5}  → ICE — ice, packed ice, blue ice</li>
 *   <li>{@code 6}  → GLASS — glass and impermeable blocks</li>
 *   <li>{@code 10} → METALLIC — copper, metal and gem blocks, iron doors, trapdoors and bars</li>
 * </ul>
 */
public final class SodiumMaterialContext {

    // ── Packed bit constants ────────────────────────────────────────────────

    private static final int FERIUM_UNDERWATER_BIT    = 1 << 3; // bit 3  — 0x08


    // ── Per-thread state ─────────────────────────────────────────────────────

    private static final ThreadLocal<Boolean> UNDERWATER =
        ThreadLocal.withInitial(() -> false);

    /**
     * Starts at 0 (OPAQUE) on any thread that has not called a setter yet.
     */
    private static final ThreadLocal<Integer> MATERIAL_ID =
        ThreadLocal.withInitial(() -> 0);

    /**
     * Static-only holder; all state lives in the per-thread values above.
     */
    private SodiumMaterialContext() {}

    // ── Mutators ─────────────────────────────────────────────────────────────

    /**
     * Records whether the block is submerged in water and classifies it into
     * the appropriate materialID category based on its block state.
     */
    public static void setBlock(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        // Runs before the null check on state, and isSubmerged returns false for any null
        // argument.
        UNDERWATER.set(isSubmerged(state, level, pos));
        
        int matId = 0; // default OPAQUE
        // First match wins. A block whose description id contains both "copper" and "glass" gets
        // 10, not 6. Bushes and leaves are never tested as metal or glass.
        if (state != null) {
            if (state.getBlock() instanceof BushBlock) {
                matId = 1; // FOLIAGE
            } else if (state.getBlock() instanceof LeavesBlock) {
                matId = 2; // LEAVES
            } else if (state.getBlock().getDescriptionId().contains("copper") ||
                       state.getBlock() == Blocks.IRON_BLOCK ||
                       state.getBlock() == Blocks.GOLD_BLOCK ||
                       state.getBlock() == Blocks.NETHERITE_BLOCK ||
                       state.getBlock() == Blocks.DIAMOND_BLOCK ||
                       state.getBlock() == Blocks.EMERALD_BLOCK ||
                       state.getBlock() == Blocks.LAPIS_BLOCK ||
                       state.getBlock() == Blocks.REDSTONE_BLOCK ||
                       state.getBlock() == Blocks.AMETHYST_BLOCK ||
                       state.getBlock() == Blocks.IRON_DOOR ||
                       state.getBlock() == Blocks.IRON_TRAPDOOR ||
                       state.getBlock() == Blocks.IRON_BARS) {
                matId = 10; // METALLIC
            } else if (state.getBlock() == Blocks.ICE ||
                       state.getBlock() == Blocks.PACKED_ICE ||
                       state.getBlock() == Blocks.BLUE_ICE) {
                matId = 5; // ICE
            } else if (state.is(BlockTags.IMPERMEABLE) || 
                       state.getBlock().getDescriptionId().contains("glass")) {
                // Description ids are matched as substrings, so any id containing "glass" counts.
                matId = 6; // GLASS
            }
        }
        MATERIAL_ID.set(matId);
    }

    /**
     * Sets the context for a fluid. Water: materialID = 3. Lava: materialID = 4.
     * Fluids are never flagged as underwater.
     */
    public static void setFluid(FluidState state) {
        UNDERWATER.set(false);
        // A null state also yields 3. So does any fluid that is not lava, the empty fluid
        // included.
        int matId = 3; // default WATER
        if (state != null) {
            // Still and flowing lava both map to 4.
            if (state.getType().isSame(Fluids.LAVA) || state.getType().isSame(Fluids.FLOWING_LAVA)) {
                matId = 4; // lava
            }
        }
        MATERIAL_ID.set(matId);
    }

    /** Clears all context. */
    public static void clear() {
        // Restores the same values a fresh thread starts with, so stale context from the last
        // block does not reach the next quad.
        UNDERWATER.set(false);
        MATERIAL_ID.set(0);
    }

    // ── Packer ───────────────────────────────────────────────────────────────

    /**
     * Merges Ferium's side-channel bits into {@code sodiumBits}.
     *
     * <p>Only the bits needed are added — existing bits are never cleared.
     */
    public static int applyMaterialBits(int sodiumBits) {
        int bits = sodiumBits;
        // This only ORs bits in. Bits already set in sodiumBits, including 16–23, survive and
        // merge with the materialID. Example: sodiumBits 0, underwater, materialID 10 gives
        // 0x000A0008.
        if (UNDERWATER.get()) {
            bits |= FERIUM_UNDERWATER_BIT;
        }
        // Write materialID into bits 16-23
        bits |= (MATERIAL_ID.get() & 0xFF) << 16;
        return bits;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Returns {@code true} if the block at {@code pos} should be treated as
     * submerged for shading purposes.
     *
     * <p>A block is submerged if its own fluid state or the fluid at its
     * position is water, or if the block directly above contains water.
     */
    private static boolean isSubmerged(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        // With any argument null, no level lookup is done.
        if (state == null || level == null || pos == null) return false;

        // Fast path: block itself contains water (waterlogged or fluid source)
        if (state.getFluidState().is(FluidTags.WATER)
                || level.getFluidState(pos).is(FluidTags.WATER)) {
            return true;
        }

        // Check directly above — catches blocks sitting at the water surface
        return level.getFluidState(pos.above()).is(FluidTags.WATER);
    }
}
