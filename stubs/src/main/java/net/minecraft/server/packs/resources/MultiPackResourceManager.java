// Stand-in for Minecraft's MultiPackResourceManager: packs are folder roots (or zip/jar files) on disk,
// each holding data/<ns>/... or assets/<ns>/...; later roots sit on top.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Unlike Minecraft's, which is built from PackResources objects, this one takes folder paths or
 * archive files on disk. A path that is neither a folder nor a file that opens as a zip file
 * system is dropped without any message.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<Path> roots = new ArrayList<>();

    public MultiPackResourceManager(PackType type, List<Path> roots) {
        this.type = type;
        for (Path root : roots) {
            Path r = openRoot(root);
            if (r != null) this.roots.add(r);
        }
    }

    /** Every classpath root holding a data/ (or assets/) folder, in classpath order. */
    public static List<Path> classpathRoots(PackType type) {
        List<Path> result = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = MultiPackResourceManager.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources(type.getDirectory());
            for (URL url : Collections.list(urls)) {
                URI uri = url.toURI();
                // Only file and jar URLs give a root here; a classpath entry with any other scheme
                // is passed over.
                if ("file".equals(uri.getScheme())) {
                    result.add(Paths.get(uri).getParent());
                } else if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    result.add(fs.getPath("/"));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list classpath packs", e);
        }
        return result;
    }

    private static Path openRoot(Path root) {
        if (Files.isDirectory(root)) return root;
        if (Files.isRegularFile(root)) {
            try {
                return FileSystems.newFileSystem(root, (ClassLoader) null).getPath("/");
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    private static String packId(Path root) {
        Path name = root.getFileName();
        return name == null ? root.toString() : name.toString();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            Path root = roots.get(i);
            Path file = root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(packId(root), file));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        for (Path root : roots) {
            Path base = root.resolve(type.getDirectory());
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> namespaces = Files.list(base)) {
                for (Path nsDir : namespaces.filter(Files::isDirectory).toList()) {
                    String ns = nsDir.getFileName().toString().replace("/", "");
                    Path dir = nsDir.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String rel = nsDir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryBuild(ns, rel);
                            if (id != null && filter.test(id)) result.put(id, new Resource(packId(root), file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return result;
    }
}
