// Stand-in for Minecraft's Language: en_us strings from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                l = instance;
            }
        }
        return l;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    /** The game's own en_us strings for the vanilla keys the mod shows (the game's lang file is not here). */
    private static final Map<String, String> VANILLA = Map.ofEntries(
            Map.entry("multiplayer.player.joined", "%s joined the game"),
            Map.entry("screenshot.success", "Saved screenshot as %s"),
            Map.entry("screenshot.failure", "Couldn't save screenshot: %s"),
            Map.entry("commands.message.display.incoming", "%s whispers to you: %s"),
            Map.entry("options.renderDistance", "Render Distance"),
            Map.entry("options.fov", "FOV"),
            Map.entry("menu.singleplayer", "Singleplayer"),
            Map.entry("menu.multiplayer", "Multiplayer"),
            Map.entry("menu.options", "Options..."),
            Map.entry("menu.quit", "Quit Game"),
            Map.entry("gui.done", "Done"),
            Map.entry("block.minecraft.set_spawn", "Respawn point set"),
            Map.entry("block.minecraft.bed.not_safe", "You may not rest now; there are monsters nearby"),
            Map.entry("block.minecraft.bed.no_sleep", "You can sleep only at night or during thunderstorms"));

    /**
     * Unlike Minecraft's default language, which reads only the game's own en_us file, this starts
     * from the small table above and merges in every namespace's lang/en_us.json found under
     * assets on the classpath. Later files overwrite earlier keys, and on a read error it prints
     * the error and keeps the strings gathered so far.
     */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>(VANILLA);
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                Path assets;
                if ("jar".equals(uri.getScheme())) {
                    try {
                        assets = FileSystems.newFileSystem(uri, Map.of()).getPath("/assets");
                    } catch (FileSystemAlreadyExistsException e) {
                        assets = FileSystems.getFileSystem(uri).getPath("/assets");
                    }
                } else {
                    assets = Path.of(uri);
                }
                try (Stream<Path> dirs = Files.list(assets)) {
                    for (Path ns : (Iterable<Path>) dirs::iterator) {
                        Path file = ns.resolve("lang").resolve("en_us.json");
                        if (Files.isRegularFile(file)) {
                            try (InputStream in = Files.newInputStream(file)) {
                                load(in, table);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            System.err.println("Couldn't read language files: " + e);
        }
        return fromMap(table);
    }

    private static void load(InputStream in, Map<String, String> table) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    // Values are stored as written and non-string values are skipped, whereas
                    // Minecraft rewrites %d and %f style placeholders to %s when loading and
                    // rejects non-string values.
                    table.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Couldn't read language file: " + e);
        }
    }

    /** A language over a fixed key -> text table. */
    public static Language fromMap(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }
}
