// Stand-in for Minecraft 1.21.1: records the strings drawn, so a run can read what a screen shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawn.add(text.getString());
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        drawn.add(text.getString());
        // Gives back x; Minecraft returns the x past the drawn text.
        return x;
    }
}
