// Stand-in for Minecraft's KeyMapping.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    public final String name;
    public final String category;
    public final InputConstants.Type type;
    public final int defaultKey;
    public IKeyConflictContext conflictContext;
    public boolean isDown;
    public int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        // The conflict context stays null here, whereas NeoForge gives such a mapping the
        // universal context.
        this(name, null, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.type = type;
        this.defaultKey = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    public boolean isDown() { return isDown; }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Launcher hook: one press of this mapping, held down until the launcher releases it after the next tick. */
    public void press() {
        clickCount++;
        isDown = true;
    }

    public static void releaseAll() {
        for (KeyMapping key : ALL.values()) {
            key.isDown = false;
            key.clickCount = 0;
        }
    }
}
