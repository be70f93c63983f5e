/*
 * Holds an event's static settings: how it is weighted and grouped, how long it lasts and cools
 * down, and the limits that gate it. Whether built from data through CODEC or in code, every
 * instance passes the compact constructor, which clamps negatives and rejects durations that
 * resolve to zero. The with methods rebuild through that same constructor. matches then tests a
 * live EventContext against the limits and leaves cooldown to the caller.
 */
package dev.cysario.notanemptyworld.uef.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Static configuration of an event.
 *
 * <p>All {@code minDurationTicks}/{@code maxDurationTicks} values use
 * <b>ticks</b> (20 ticks = 1 sec, 72000 = 1 hour).
 */
public record EventConfig(
        ResourceLocation id,
        int weight,
        EventCategory category,
        int cooldownTicks,
        int minDurationTicks,
        int maxDurationTicks,
        Optional<ResourceKey<Level>> dimension,
        int minPlayers,
        long minProgression,
        List<EventCondition> extraConditions
) {

    /** Codec for loading an {@link EventConfig}; extra conditions are not serialized. */
    public static final Codec<EventConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.optionalFieldOf("id", ResourceLocation.fromNamespaceAndPath("uef", "unassigned")).forGetter(EventConfig::id),
            Codec.INT.optionalFieldOf("weight", 10).forGetter(EventConfig::weight),
            EventCategory.CODEC.optionalFieldOf("category", EventCategory.CONCURRENT).forGetter(EventConfig::category),
            Codec.INT.optionalFieldOf("cooldown_ticks", 0).forGetter(EventConfig::cooldownTicks),
            Codec.INT.optionalFieldOf("min_duration_ticks", 0).forGetter(EventConfig::minDurationTicks),
            Codec.INT.optionalFieldOf("max_duration_ticks", 0).forGetter(EventConfig::maxDurationTicks),
            ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("dimension").forGetter(EventConfig::dimension),
            Codec.INT.optionalFieldOf("min_players", 0).forGetter(EventConfig::minPlayers),
            Codec.LONG.optionalFieldOf("min_progression", 0L).forGetter(EventConfig::minProgression)
    ).apply(instance, (id, weight, category, cooldown, minDur, maxDur, dim, minPlayers, minProgression) ->
            new EventConfig(id, weight, category, cooldown, minDur, maxDur, dim, minPlayers, minProgression, List.of())));

    /** Creates/normalizes a configuration; values are clamped. */
    public EventConfig {
        Objects.requireNonNull(id, "Event id must not be null");
        Objects.requireNonNull(category, "EventCategory must not be null");
        Objects.requireNonNull(dimension, "dimension Optional must not be null");
        // A null list becomes empty. Otherwise List.copyOf makes an unmodifiable copy, so later
        // edits to the caller's list have no effect, and it throws if any element is null.
        extraConditions = extraConditions == null ? List.of() : List.copyOf(extraConditions);
        weight = Math.max(0, weight);
        cooldownTicks = Math.max(0, cooldownTicks);
        minDurationTicks = Math.max(0, minDurationTicks);
        // This runs after min is clamped, so the order matters. For example, min -5 and max 3 give
        // 0 and 3, while min 100 and max 40 give 100 and 100.
        maxDurationTicks = Math.max(minDurationTicks, maxDurationTicks);
        minPlayers = Math.max(0, minPlayers);
        // The codec defaults both durations to 0, so data that omits them ends here with max 0 and
        // fails loading.
        if (maxDurationTicks <= 0) {
            throw new IllegalArgumentException("EventConfig '" + id
                    + "' resolves to max_duration_ticks <= 0; the event would complete immediately. "
                    + "Specify min_duration_ticks/max_duration_ticks explicitly.");
        }
    }

    /** Returns a copy with a new id. */
    public EventConfig withId(ResourceLocation newId) {
        // Going back through the constructor repeats the clamping and the duration check.
        return new EventConfig(newId, weight, category, cooldownTicks, minDurationTicks, maxDurationTicks,
                dimension, minPlayers, minProgression, extraConditions);
    }

    /** Returns a copy with the given extra conditions. */
    public EventConfig withConditions(List<EventCondition> conditions) {
        // Conditions added here live only in code, because CODEC neither writes nor reads them.
        return new EventConfig(id, weight, category, cooldownTicks, minDurationTicks, maxDurationTicks,
                dimension, minPlayers, minProgression, conditions);
    }

    /**
     * Checks whether this event config is currently valid in the given context.
     *
     * <p>Checks dimension, player count, minimum progression and the extra
     * conditions. Cooldown is not checked here.
     */
    public boolean matches(EventContext ctx) {
        // A context without a level never matches, which includes every context from
        // EventContext.forTesting.
        ServerLevel level = ctx.level();
        if (level == null) {
            return false;
        }
        // An empty Optional means any dimension is accepted.
        if (dimension.isPresent() && !level.dimension().equals(dimension.get())) {
            return false;
        }
        // The count covers the players in this level only, not those elsewhere on the server.
        if (level.players().size() < minPlayers) {
            return false;
        }
        if (ctx.persistentState().getProgression() < minProgression) {
            return false;
        }
        // The conditions are tested in list order, and the first failure stops the rest from being
        // evaluated. An empty list passes.
        for (EventCondition condition : extraConditions) {
            if (!condition.test(ctx)) {
                return false;
            }
        }
        return true;
    }
}
