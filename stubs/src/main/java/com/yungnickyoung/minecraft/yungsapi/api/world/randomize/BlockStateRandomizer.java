// Stand-in for YUNG's API block randomizer: gives its one block state.
package com.yungnickyoung.minecraft.yungsapi.api.world.randomize;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateRandomizer {
    private final BlockState state;

    public BlockStateRandomizer(BlockState state) {
        this.state = state;
    }

    public BlockState get(RandomSource random) {
        return state;
    }
}
