// Stand-in for Minecraft 1.21.1: a block type with one state.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final BlockState defaultBlockState;

    public Block(boolean blocksMotion, FluidState fluid, Set<TagKey<Block>> tags) {
        this.defaultBlockState = new BlockState(this, blocksMotion, fluid, tags);
    }

    public BlockState defaultBlockState() {
        return defaultBlockState;
    }
}
