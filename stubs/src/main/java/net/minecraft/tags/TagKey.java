// Stand-in for Minecraft 1.21.1: a tag of blocks or fluids.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's, holds no registry, so equal locations are equal keys.
 */
public record TagKey<T>(ResourceLocation location) {
}
