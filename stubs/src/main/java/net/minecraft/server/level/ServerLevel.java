// Stand-in for Minecraft 1.21.1: a dimension with its chunks, placed blocks over the generator's
// terrain, and one data storage.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final ResourceKey<Level> dimension;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final int minY;
    private final int height;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();

    public ServerLevel(ResourceKey<Level> dimension, ChunkGenerator generator, RandomState randomState,
                       int minY, int height, DimensionDataStorage dataStorage) {
        this.dimension = dimension;
        this.generator = generator;
        this.randomState = randomState;
        this.minY = minY;
        this.height = height;
        this.dataStorage = dataStorage;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public ChunkAccess getChunk(int x, int z) {
        return chunkSource.getChunk(x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        // Unplaced positions read the generator's column, computed again on each call; Minecraft
        // reads the blocks stored in the chunk.
        return placed != null ? placed : generator.getBaseColumn(pos.getX(), pos.getZ(), this, randomState).getBlock(pos.getY());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Ignores the flags and returns true even outside the build height, where Minecraft
        // returns false; no updates or lighting follow.
        blocks.put(pos, state);
        return true;
    }

    @Override
    public int getMinBuildHeight() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
