// Stand-in for NeoForge's AddPackFindersEvent (mod bus).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    /** A pack a mod asked for: its files are the classpath folder {@code resourcePath} of the mod's resources. */
    public record FoundPack(ResourceLocation id, String resourcePath, PackType packType, Component title,
                            PackSource source, boolean alwaysActive, Pack.Position position) {
    }

    private final PackType packType;
    private final List<FoundPack> packs = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    /** Records a built-in pack found at packLocation.getPath() inside the mod's resources. */
    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay,
                               PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        if (packType == this.packType) {
            // This only records the request; NeoForge builds a pack from the mod file named by the
            // id's namespace.
            packs.add(new FoundPack(packLocation, packLocation.getPath(), packType, packNameDisplay,
                    packSource, alwaysActive, packPosition));
        }
    }

    /** The packs added while this event was posted (read by the launcher). */
    public List<FoundPack> getPacks() {
        return packs;
    }
}
