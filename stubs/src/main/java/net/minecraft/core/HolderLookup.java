// Stand-in for Minecraft 1.21.1: registry lookups handed to saved data (unused by the stand-in).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
