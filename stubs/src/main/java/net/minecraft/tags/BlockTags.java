// Stand-in for Minecraft 1.21.1: block tags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_OVERWORLD = new TagKey<>(ResourceLocation.withDefaultNamespace("base_stone_overworld"));
    public static final TagKey<Block> BASE_STONE_NETHER = new TagKey<>(ResourceLocation.withDefaultNamespace("base_stone_nether"));

    private BlockTags() {
    }
}
