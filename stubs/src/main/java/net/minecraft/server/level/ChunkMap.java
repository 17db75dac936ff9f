// Stand-in for Minecraft 1.21.1: knows which chunks are already fully generated.
package net.minecraft.server.level;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final Set<Long> fullChunks = ConcurrentHashMap.newKeySet();

    public void markFull(ChunkPos pos) {
        fullChunks.add(pos.toLong());
    }

    private boolean isExistingChunkFull(ChunkPos pos) {
        return fullChunks.contains(pos.toLong());
    }
}
