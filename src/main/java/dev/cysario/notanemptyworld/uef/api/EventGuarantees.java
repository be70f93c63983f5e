package dev.cysario.notanemptyworld.uef.api;

import dev.cysario.notanemptyworld.config.ServerConfig;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Which event ids require which of the permissions in
 * {@link dev.cysario.notanemptyworld.config.ServerConfig}. Events without an
 * entry here are not gated by these toggles.
 */
public final class EventGuarantees {

    private EventGuarantees() {}

    public static final String ALLOW_WORLD_CHANGES = "allow_world_changes";
    public static final String ALLOW_SLEEP_INTERFERENCE = "allow_sleep_interference";
    public static final String ALLOW_PLAYER_INTERFERENCE = "allow_player_interference";
    public static final String ALLOW_MOB_INTERFERENCE = "allow_mob_interference";

    /**
     * An id should be in at most one of these sets; requiredSetting returns only the first match,
     * in the order world, sleep, player, mob.
     */
    private static final Set<ResourceLocation> WORLD_CHANGE_ONLY_EVENTS = Set.of(
            id("torch_taken"),
            id("traces"),
            id("vanishing_sign"),
            id("bedrock_door"),
            id("found_tunnel"),
            id("distant_light")
    );

    private static final Set<ResourceLocation> SLEEP_INTERFERENCE_ONLY_EVENTS = Set.of(
            id("sleepless_night"),
            id("wrong_wake"),
            id("bed_watcher"),
            id("sleep_footsteps")
    );

    private static final Set<ResourceLocation> PLAYER_INTERFERENCE_ONLY_EVENTS = Set.of(
            id("locked_door"),
            id("close_menu"),
            id("hotbar_slip"),
            id("reordered")
    );

    /** Events gated by the {@code allow_mob_interference} setting. */
    private static final Set<ResourceLocation> MOB_INTERFERENCE_ONLY_EVENTS = Set.of(
            id("staring_animals")
    );

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("notanemptyworld", path);
    }

    /**
     * @return the single {@code ServerConfig} permission property this event
     *         id requires, or {@code null} if it is not guarded.
     */
    public static String requiredSetting(ResourceLocation id) {
        // Ids from any other namespace never match, since every entry uses the "notanemptyworld"
        // namespace.
        if (WORLD_CHANGE_ONLY_EVENTS.contains(id)) {
            return ALLOW_WORLD_CHANGES;
        }
        if (SLEEP_INTERFERENCE_ONLY_EVENTS.contains(id)) {
            return ALLOW_SLEEP_INTERFERENCE;
        }
        if (PLAYER_INTERFERENCE_ONLY_EVENTS.contains(id)) {
            return ALLOW_PLAYER_INTERFERENCE;
        }
        if (MOB_INTERFERENCE_ONLY_EVENTS.contains(id)) {
            return ALLOW_MOB_INTERFERENCE;
        }
        return null;
    }

    /**
     * @return {@link #requiredSetting}'s property name if that permission is
     *         currently refused, {@code null} if allowed or not guarded at all.
     */
    public static String refusedSetting(ResourceLocation id) {
        // A null id counts as not refused.
        if (id == null) {
            return null;
        }
        String required = requiredSetting(id);
        // The config is read on every call, so a changed setting applies to the next check.
        return required == null || isAllowed(required) ? null : required;
    }

    private static boolean isAllowed(String setting) {
        return switch (setting) {
            case ALLOW_WORLD_CHANGES -> ServerConfig.allowWorldChanges();
            case ALLOW_SLEEP_INTERFERENCE -> ServerConfig.allowSleepInterference();
            case ALLOW_PLAYER_INTERFERENCE -> ServerConfig.allowPlayerInterference();
            case ALLOW_MOB_INTERFERENCE -> ServerConfig.allowMobInterference();
            // A name not listed here counts as allowed.
            default -> true;
        };
    }

    /** Human-readable reason an event was refused, or {@code null} if it is not refused. */
    public static String refusalReason(ResourceLocation id) {
        String refused = refusedSetting(id);
        return refused == null ? null : refused + " is false";
    }
}
