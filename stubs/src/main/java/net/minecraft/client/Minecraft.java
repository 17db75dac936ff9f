// Stand-in for Minecraft 1.21.1's client: shows one screen at a time at the window size.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    public final Font font = new Font();
    public Screen screen;
    private final int width;
    private final int height;

    public Minecraft(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        // Null leaves no screen here; Minecraft opens the title screen when no world is loaded.
        if (screen != null) {
            screen.init(this, width, height);
        }
    }
}
