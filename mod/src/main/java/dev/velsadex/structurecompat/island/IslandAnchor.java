/*
 * Holds one placement point. startChunk shifts block x,z right by 4, so x = −1 lands in chunk −1.
 */
package dev.velsadex.structurecompat.island;

import net.minecraft.world.level.ChunkPos;

public record IslandAnchor(
        int x,
        int z,
        int bottomY,
        int topY,
        int waterDepth,
        int clearance,
        int supportRadius
) {
    public ChunkPos startChunk() {
        return new ChunkPos(x >> 4, z >> 4);
    }
}
