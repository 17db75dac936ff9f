// Stand-in for Minecraft 1.21.1: a biome, known by name.
package net.minecraft.world.level.biome;

public record Biome(String name) {
}
