// Stand-in for the game: the client level's loaded chunks.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    private final ClientLevel level;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // With load true this stub stores a new chunk; the game returns a shared empty chunk.
        return load ? chunks.computeIfAbsent(new ChunkPos(x, z), p -> new LevelChunk(level, p)) : chunks.get(new ChunkPos(x, z));
    }

    public Collection<LevelChunk> getLoadedChunks() { return chunks.values(); }
}
