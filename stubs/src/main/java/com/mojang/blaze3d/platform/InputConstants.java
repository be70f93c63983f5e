// Stand-in for Mojang's InputConstants (GLFW key codes).
package com.mojang.blaze3d.platform;

/**
 * Only six codes here; the game's class has every key.
 */
public class InputConstants {
    public static final int KEY_TAB = 258;
    public static final int KEY_E = 69;
    public static final int KEY_F2 = 291;
    public static final int KEY_F8 = 297;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
