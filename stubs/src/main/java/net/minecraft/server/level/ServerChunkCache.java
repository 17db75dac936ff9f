// Stand-in for Minecraft 1.21.1: the chunks of a level, created on first request.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
    private final Map<Long, ChunkAccess> chunks = new ConcurrentHashMap<>();
    private final LevelHeightAccessor level;

    public ServerChunkCache(LevelHeightAccessor level) {
        this.level = level;
    }

    /**
     * Makes an empty chunk on first request, with no loading or generation, unlike Minecraft.
     */
    public ChunkAccess getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), ignored -> new ChunkAccess(new ChunkPos(x, z), level));
    }
}
