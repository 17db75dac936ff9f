// Stand-in for Minecraft 1.21.1: the client font (nothing to measure in the stand-in).
package net.minecraft.client.gui;

public class Font {
}
