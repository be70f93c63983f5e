// Stand-in for FML's ModList: minecraft, neoforge, the mods of neoforge.mods.toml, plus -Dstandin.mods ids.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModList {
    private static ModList instance;

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, IModFileInfo> filesByModId = new LinkedHashMap<>();
    private final List<IModFileInfo> files = new ArrayList<>();

    public static ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    private ModList() {
        // The minecraft and neoforge entries have fixed versions 1.21.1 and 21.1.0 and no file
        // root. FML instead reports the game and loader that are actually running.
        addFile(null, List.<String[]>of(new String[] {"minecraft", "1.21.1", "Minecraft", ""}), null);
        addFile(null, List.<String[]>of(new String[] {"neoforge", "21.1.0", "NeoForge", ""}), null);
        try {
            // Every neoforge.mods.toml on the class path becomes one mod file here, and each
            // [[mods]] entry in it becomes one mod. FML instead finds mods by scanning its mod
            // locations.
            Enumeration<URL> tomls = ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                CommentedConfig toml;
                try (InputStream in = url.openStream()) {
                    toml = TomlFormat.instance().createParser().parse(in);
                }
                List<String[]> mods = new ArrayList<>();
                List<UnmodifiableConfig> entries = toml.getOrElse("mods", List.of());
                for (UnmodifiableConfig mod : entries) {
                    String id = mod.get("modId");
                    mods.add(new String[] {id, mod.getOrElse("version", "0"), mod.getOrElse("displayName", id),
                            mod.getOrElse("description", "")});
                }
                addFile(rootOf(url), mods, toml.getOrElse("modproperties", CommentedConfig.inMemory()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Ids from -Dstandin.mods become extra mods at version 1.0 with no files of their own.
        // Blank ids and ids already loaded are skipped.
        String extra = System.getProperty("standin.mods", "");
        for (String id : extra.split(",")) {
            id = id.trim();
            if (!id.isEmpty() && !containers.containsKey(id)) {
                addFile(null, List.<String[]>of(new String[] {id, "1.0", id, ""}), null);
            }
        }
    }

    /** The folder (or jar root) holding META-INF/neoforge.mods.toml. */
    private static Path rootOf(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                return fs.getPath("/");
            }
            return Paths.get(uri).getParent().getParent();
        } catch (Exception e) {
            return null;
        }
    }

    /** properties: the file's [modproperties.<modId>] tables, or null. */
    private void addFile(Path root, List<String[]> mods, UnmodifiableConfig properties) {
        FileInfo file = new FileInfo(new ModFile(root), new ArrayList<>());
        for (String[] m : mods) {
            UnmodifiableConfig own = properties == null ? null : properties.get(List.of(m[0]));
            ModInfo info = new ModInfo(m[0], m[2], m[3], m[1], file, own == null ? Map.of() : own.valueMap());
            file.mods.add(info);
            containers.put(info.getModId(), new ModContainer(info));
            filesByModId.put(info.getModId(), file);
        }
        files.add(file);
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<IModFileInfo> getModFiles() {
        return Collections.unmodifiableList(files);
    }

    public List<ModContainer> getSortedMods() {
        // The order is insertion order: minecraft, neoforge, the toml mods, then the property ids.
        // FML's getSortedMods is sorted by dependencies.
        return new ArrayList<>(containers.values());
    }

    private record ModInfo(String getModId, String getDisplayName, String getDescription, String getVersion,
                           IModFileInfo getOwningFile, Map<String, Object> getModProperties) implements IModInfo {
        @Override
        public String toString() {
            return getModId;
        }
    }

    private record FileInfo(IModFile getFile, List<IModInfo> mods) implements IModFileInfo {
        @Override
        public List<IModInfo> getMods() {
            return Collections.unmodifiableList(mods);
        }
    }

    /** root == null: a mod with no files of its own here (minecraft, neoforge, -Dstandin.mods ids). */
    private record ModFile(Path root) implements IModFile {
        @Override
        public Path findResource(String... pathName) {
            String joined = String.join("/", pathName);
            if (root == null) {
                // A mod with no root resolves every resource under a folder that does not exist,
                // so resource lookups for it find nothing.
                return Paths.get("/nonexistent-standin-mod-file").resolve(joined);
            }
            return root.resolve(joined);
        }
    }
}
