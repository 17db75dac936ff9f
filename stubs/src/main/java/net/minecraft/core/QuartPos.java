// Stand-in for Minecraft 1.21.1: quarter-chunk (biome) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
