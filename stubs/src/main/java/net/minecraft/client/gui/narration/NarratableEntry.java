// Stand-in for Minecraft 1.21.1: a screen element the narrator reads (no narrator in the stand-in).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
