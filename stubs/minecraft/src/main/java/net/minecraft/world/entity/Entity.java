// Stand-in for the game: an entity in a level, with an id, a position and an eye height.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;
    private final int id = ++nextId;
    private final ClientLevel level;
    private final Vec3 position;
    private final float eyeHeight;

    public Entity(ClientLevel level, Vec3 position, float eyeHeight) { this.level = level; this.position = position; this.eyeHeight = eyeHeight; }

    public int getId() { return id; }
    public Vec3 position() { return position; }
    public boolean isEyeInFluid(TagKey<Fluid> tag) { return level.getFluidState(BlockPos.containing(position.x, position.y + eyeHeight, position.z)).is(tag); }
}
