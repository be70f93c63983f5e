// Stand-in for the client's resource manager: serves assets/ from the classpath (the mod's resources)
// plus a generated ASCII font sheet at minecraft:textures/font/ascii.png.
package net.minecraft.client.resources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientResourceManager implements ResourceManager {
    public static final ResourceLocation ASCII_FONT = ResourceLocation.withDefaultNamespace("textures/font/ascii.png");
    private static final String PACK_ID = "mod_resources";
    private byte[] asciiFontPng;

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        URL url = ClientResourceManager.class.getClassLoader().getResource(path);
        // A classpath file shadows the generated font sheet at the same id, and the first
        // classpath root holding a path wins, whereas Minecraft picks the highest pack that has
        // it.
        if (url != null) {
            return Optional.of(new Resource(PACK_ID, url::openStream));
        }
        if (ASCII_FONT.equals(location)) {
            byte[] png = asciiFontPng();
            return Optional.of(new Resource("vanilla", () -> new ByteArrayInputStream(png)));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = ClientResourceManager.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path base = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        files.filter(Files::isRegularFile).forEach(f -> {
                            String rel = base.relativize(f).toString().replace(File.separatorChar, '/');
                            add(out, rel, path, filter, () -> Files.newInputStream(f));
                        });
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) root.openConnection();
                    try (JarFile jar = new JarFile(conn.getJarFileURL().getFile())) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry e = entries.nextElement();
                            if (!e.isDirectory() && e.getName().startsWith("assets/")) {
                                String name = e.getName();
                                add(out, name.substring("assets/".length()), path, filter,
                                        () -> ClientResourceManager.class.getClassLoader().getResourceAsStream(name));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unreadable roots are skipped.
        }
        // The generated font sheet is never listed here.
        return out;
    }

    private static void add(Map<ResourceLocation, Resource> out, String rel, String path, Predicate<ResourceLocation> filter,
                            net.minecraft.server.packs.resources.IoSupplier<java.io.InputStream> opener) {
        int slash = rel.indexOf('/');
        if (slash <= 0) {
            return;
        }
        String ns = rel.substring(0, slash);
        String idPath = rel.substring(slash + 1);
        if (!idPath.startsWith(path + "/")) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns, idPath);
        if (filter.test(id)) {
            // putIfAbsent keeps the first root's copy when roots repeat an id, unlike Minecraft,
            // where the top pack's file wins.
            out.putIfAbsent(id, new Resource(PACK_ID, opener));
        }
    }

    /** A 128x128 sheet, 16x16 cells of 8x8, glyph of char c at cell (c % 16, c / 16), white with full alpha. */
    public synchronized byte[] asciiFontPng() {
        if (asciiFontPng == null) {
            System.setProperty("java.awt.headless", "true");
            BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // Glyphs come from the platform's monospaced font at 9 points, so they differ from
            // Minecraft's own sheet; cells for codes below 33 and from 127 to 160 stay empty.
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
            g.setColor(Color.WHITE);
            for (int c = 33; c < 256; c++) {
                if (c >= 127 && c < 161) {
                    continue;
                }
                int cx = (c % 16) * 8;
                int cy = (c / 16) * 8;
                g.setClip(cx, cy, 8, 8);
                g.drawString(String.valueOf((char) c), cx, cy + 7);
            }
            g.dispose();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(img, "png", bytes);
                asciiFontPng = bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return asciiFontPng;
    }
}
