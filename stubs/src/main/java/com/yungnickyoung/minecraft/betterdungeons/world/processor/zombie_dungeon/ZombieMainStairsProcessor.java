// Stand-in for Better Dungeons' zombie dungeon stairs processor: below a stairs block it sets a
// column of blocks downward until it meets solid ground.
package com.yungnickyoung.minecraft.betterdungeons.world.processor.zombie_dungeon;

import com.yungnickyoung.minecraft.yungsapi.api.world.randomize.BlockStateRandomizer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;

public class ZombieMainStairsProcessor {
    private final BlockStateRandomizer randomizer = new BlockStateRandomizer(Blocks.COBBLESTONE.defaultBlockState());

    public void processBlock(LevelReader level, BlockPos stairs, RandomSource random) {
        setColumn(level, randomizer, stairs.below(), random);
    }

    private void setColumn(LevelReader level, BlockStateRandomizer randomizer, BlockPos start, RandomSource random) {
        for (BlockPos pos = start; pos.getY() > level.getMinBuildHeight() && !level.getBlockState(pos).blocksMotion(); pos = pos.below()) {
            ((LevelAccessor) level).setBlock(pos, randomizer.get(random), 2);
        }
    }
}
