/*
 * Exposes ServerChunkCache's private chunkMap field. Together with ChunkMapAccessor, this gives a
 * path from a chunk cache to isExistingChunkFull.
 */
package dev.velsadex.structurecompat.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerChunkCache.class)
public interface ServerChunkCacheAccessor {
    @Accessor("chunkMap")
    ChunkMap velsadex$getChunkMap();
}
