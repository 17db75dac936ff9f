// Stand-in for Minecraft 1.21.1: the blocks the stand-in world is made of.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = new Block(false, FluidState.EMPTY, Set.of());
    public static final Block STONE = new Block(true, FluidState.EMPTY, Set.of(BlockTags.BASE_STONE_OVERWORLD));
    public static final Block WATER = new Block(false, new FluidState(new Fluid(Set.of(FluidTags.WATER))), Set.of());
    public static final Block OAK_PLANKS = new Block(true, FluidState.EMPTY, Set.of());
    public static final Block COBBLESTONE = new Block(true, FluidState.EMPTY, Set.of());
    public static final Block CHAIN = new Block(true, FluidState.EMPTY, Set.of());

    private Blocks() {
    }
}
