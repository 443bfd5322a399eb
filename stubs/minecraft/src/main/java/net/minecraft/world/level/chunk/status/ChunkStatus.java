// Stand-in for the game: a chunk's load status.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus { FULL }
