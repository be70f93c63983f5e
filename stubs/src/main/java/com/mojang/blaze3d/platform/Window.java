// Stand-in for Mojang's Window (the game window: title, size, focus).
package com.mojang.blaze3d.platform;

public class Window {
    public int width;
    public int height;
    /**
     * Fixed at 2.0 here; the game's window computes its scale from the window size and options.
     */
    public double guiScale = 2.0;
    public boolean focused = true;
    public boolean shouldClose;
    public String title = "";

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Sets the title; prints it when it changes. */
    public void setTitle(String newTitle) {
        if (newTitle == null || newTitle.equals(title)) {
            return;
        }
        title = newTitle;
        System.out.println("[title] " + newTitle);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public boolean shouldClose() { return shouldClose; }
}
