// Stand-in for Minecraft 1.21.1: climate sampling (nothing to sample in the stand-in).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public static final class Sampler {
    }
}
