// Stand-in for Minecraft 1.21.1: the chunks around one chunk that world generation may touch;
// anything outside them is refused as Minecraft refuses it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;
    private final int radius;

    public WorldGenRegion(ServerLevel level, ChunkPos center, int radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public ChunkAccess getChunk(int x, int z) {
        if (Math.max(Math.abs(x - center.x), Math.abs(z - center.z)) > radius) {
            throw new IllegalStateException("Requested chunk unavailable during world generation");
        }
        return level.getChunk(x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return level.getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // A write beyond the radius throws here; Minecraft logs it and returns false, and its area
        // for writes is smaller than its area for reads.
        getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return level.setBlock(pos, state, flags);
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
