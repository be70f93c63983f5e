package dev.cysario.notanemptyworld.world;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Decides whether the Overworld dimension-type floor override may be registered: it is skipped when another loaded
 * mod ships its own overworld dimension type. {@link #decide} is pure; {@link #loadedModResources} gathers its input
 * from NeoForge's mod list.
 */
public final class OverworldFloorGuard {

    /** The vanilla Overworld dimension-type resource; any other loaded mod that ships it counts as a conflict. */
    public static final String OVERWORLD_DIMENSION_TYPE_PATH = "data/minecraft/dimension_type/overworld.json";

    /** The vanilla mod id, excluded from the conflict check. */
    private static final String VANILLA_MOD_ID = "minecraft";

    private OverworldFloorGuard() {}

    /** One loaded mod and whether it ships the overworld dimension-type resource. */
    public record ModResourceLookup(String modId, boolean providesOverworldDimensionType) {
    }

    /** The registration verdict: {@link Register} (safe to add the floor override), or {@link Skip} naming the
     *  conflicting mod. */
    public sealed interface Decision permits Decision.Register, Decision.Skip {
        record Register() implements Decision {
        }

        record Skip(String conflictingModId) implements Decision {
        }
    }

    /**
     * Registers unless some loaded mod other than the vanilla entry and {@code ownModId} ships the overworld
     * dimension-type resource; the returned {@link Skip} names the first such mod.
     */
    public static Decision decide(List<ModResourceLookup> loadedMods, String ownModId) {
        for (ModResourceLookup mod : loadedMods) {
            if (VANILLA_MOD_ID.equals(mod.modId())) continue;
            // The mod's own entry is skipped because its pack ships the same resource.
            if (mod.modId().equals(ownModId)) continue;
            // Only the first conflicting mod in list order is reported.
            if (mod.providesOverworldDimensionType()) return new Decision.Skip(mod.modId());
        }
        return new Decision.Register();
    }

    /** Gathers every loaded mod and whether its mod file bundles the overworld dimension-type resource, for
     *  {@link #decide}. Each file's resource is probed once (via {@link IModFile#findResource}) and attributed to all
     *  of the mods in that file. */
    public static List<ModResourceLookup> loadedModResources() {
        List<ModResourceLookup> lookups = new ArrayList<>();
        for (IModFileInfo modFileInfo : ModList.get().getModFiles()) {
            IModFile file = modFileInfo.getFile();
            Path resource = file.findResource(OVERWORLD_DIMENSION_TYPE_PATH);
            // findResource can return a path that does not exist, so the file test decides.
            boolean provides = Files.isRegularFile(resource);
            for (IModInfo mod : modFileInfo.getMods()) {
                // All mods in one file share the result because the resource belongs to the file.
                lookups.add(new ModResourceLookup(mod.getModId(), provides));
            }
        }
        // The returned list cannot be modified.
        return List.copyOf(lookups);
    }
}
