// Stand-in for the game: the client's level - chunks of block states, entities, clock and weather.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel implements BlockAndTintGetter {
    private final int minY, height;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime, clockTime;
    private float rainLevel, thunderLevel;

    public ClientLevel(int minY, int height) { this.minY = minY; this.height = height; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public void setBlock(BlockPos pos, BlockState state) { chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true).setBlockState(pos, state); }

    /** One above the highest non-air block of the column, or the level's bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkSource.getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxY() - 1; chunk != null && y >= minY; y--) if (!chunk.getBlockState(pos.set(x, y, z)).isAir()) return y + 1;
        return minY;
    }

    public ClientChunkCache getChunkSource() { return chunkSource; }
    public int getMinY() { return minY; }
    public int getMaxY() { return minY + height; }
    public int getSectionsCount() { return height >> 4; }
    public int getSectionIndex(int y) { return getSectionIndexFromSectionY(y >> 4); }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - (minY >> 4); }
    public int getSectionYFromSectionIndex(int index) { return index + (minY >> 4); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < minY || pos.getY() >= getMaxY(); }
    public void addEntity(Entity entity) { entities.add(entity); }
    public Iterable<Entity> entitiesForRendering() { return entities; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
    public long getOverworldClockTime() { return clockTime; }
    public void setOverworldClockTime(long clockTime) { this.clockTime = clockTime; }
    /**
     * partialTick is ignored here; the game's level blends the previous tick's rain level with the
     * current one by it.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    public void setRainLevel(float rainLevel) { this.rainLevel = rainLevel; }
    /**
     * partialTick is ignored here too; the game blends thunder across the tick and also scales it
     * by the rain level.
     */
    public float getThunderLevel(float partialTick) { return thunderLevel; }
    public void setThunderLevel(float thunderLevel) { this.thunderLevel = thunderLevel; }
}
