// Stand-in for Minecraft 1.21.1: a screen element that takes input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
