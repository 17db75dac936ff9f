/*
 * Exposes ChunkMap's private isExistingChunkFull, so mod code can ask whether the chunk at a given
 * position is already full.
 */
package dev.velsadex.structurecompat.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Invoker("isExistingChunkFull")
    boolean velsadex$isExistingChunkFull(ChunkPos pos);
}
