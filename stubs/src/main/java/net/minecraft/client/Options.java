// Stand-in for Minecraft's Options.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final OptionInstance<Integer> renderDistance = OptionInstance.intRange("options.renderDistance", 12, 2, 32);
    public final OptionInstance<Integer> fov = OptionInstance.intRange("options.fov", 70, 30, 110);
    public final OptionInstance<Boolean> showSubtitles = new OptionInstance<>("options.showSubtitles", false);
    public final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5);
    public final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new EnumMap<>(SoundSource.class);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", InputConstants.KEY_TAB, "key.categories.multiplayer");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", InputConstants.KEY_F2, "key.categories.misc");
    public final File gameDirectory;
    public CameraType cameraType = CameraType.FIRST_PERSON;

    public Options(Minecraft minecraft, File gameDirectory) {
        this.gameDirectory = gameDirectory;
        for (SoundSource source : SoundSource.values()) {
            soundSourceVolumes.put(source, new OptionInstance<>("soundCategory." + source.getName(), 1.0));
        }
        load();
    }

    /** Reads the options.txt lines the mod's effects depend on (key:value, as the game writes them). */
    private void load() {
        File file = new File(gameDirectory, "options.txt");
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] kv = line.split(":", 2);
                if (kv.length < 2) {
                    continue;
                }
                // Only these two keys are read and every other line is skipped; Minecraft's
                // Options reads each saved option.
                switch (kv[0]) {
                    case "renderDistance" -> renderDistance.set(Integer.parseInt(kv[1].trim()));
                    case "showSubtitles" -> showSubtitles.set(Boolean.parseBoolean(kv[1].trim()));
                    default -> {
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            System.err.println("Failed to load options: " + e);
        }
    }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Boolean> showSubtitles() { return showSubtitles; }

    /**
     * There is no server cap here; Minecraft takes the smaller of this and a server's view
     * distance when one is set.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }

    public CameraType getCameraType() { return cameraType; }

    public float getBackgroundOpacity(float fallback) {
        // The fallback is ignored; Minecraft returns it when text background is limited to chat.
        return textBackgroundOpacity.get().floatValue();
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundSourceVolumes.get(source).get().floatValue();
    }
}
