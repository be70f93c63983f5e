// Stand-in for Minecraft's Pack: an id, title, source, position and its root folder (holding data/ or assets/).
package net.minecraft.server.packs.repository;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;

public class Pack {
    public enum Position { TOP, BOTTOM }

    private final String id;
    private final Component title;
    private final PackType type;
    private final PackSource source;
    private final boolean required;
    private final Position defaultPosition;
    private final Path root;

    public Pack(String id, Component title, PackType type, PackSource source, boolean required, Position defaultPosition, Path root) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.source = source;
        this.required = required;
        this.defaultPosition = defaultPosition;
        this.root = root;
    }
}
