// Stand-in for Minecraft 1.21.1: the state of a block.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final boolean blocksMotion;
    private final FluidState fluid;
    private final Set<TagKey<Block>> tags;

    public BlockState(Block block, boolean blocksMotion, FluidState fluid, Set<TagKey<Block>> tags) {
        this.block = block;
        this.blocksMotion = blocksMotion;
        this.fluid = fluid;
        this.tags = tags;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }
}
