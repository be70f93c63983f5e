package dev.cysario.notanemptyworld.uef.director;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.trigger.TriggerRegistry;
import dev.cysario.notanemptyworld.uef.trigger.TriggerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The single definition of "why is this event not eligible right now?".
 * Checks run in a fixed order; the first failing gate is the refusal.
 */
public final class EventEligibility {

    /** The first gate a proposal failed, in check order. */
    public enum Refusal {
        READY("ready"),
        DISABLED("disabled"),
        GUARANTEE("guarantee"),
        TRIGGER_ONLY("trigger-only"),
        PROGRESSION("progression"),
        DIMENSION("dimension"),
        PLAYERS("players"),
        CONDITION("condition"),
        COOLDOWN("cooldown"),
        FLOOR_HOLD("floor-hold"),
        SLOT("slot"),
        QUIET_GAP("quiet-gap"),
        ERROR("error");

        private final String tallyKey;

        Refusal(String tallyKey) {
            this.tallyKey = tallyKey;
        }

        /** The key used in refusal tallies. */
        public String tallyKey() {
            return tallyKey;
        }
    }

    /**
     * @param refusal the first failing gate, {@link Refusal#READY} when eligible
     * @param detail  specifics (the unmet progression, the cooldown seconds
     *                left, the failed extra condition, the refused setting, ...);
     *                the event id when no specifics apply
     */
    public record Assessment(Refusal refusal, String detail) {

        public boolean ready() {
            return refusal == Refusal.READY;
        }

        /** Human-readable one-liner, naming the specific gate and numbers. */
        public String describe() {
            return switch (refusal) {
                case READY -> "ready";
                case DISABLED -> "disabled in config";
                case GUARANTEE -> detail + " is false";
                case TRIGGER_ONLY -> "trigger only (" + detail + ")";
                case PROGRESSION -> "needs progression " + detail;
                case DIMENSION -> "dimension: " + detail;
                case PLAYERS -> "at least " + detail + " player(s) online";
                case CONDITION -> detail;
                case COOLDOWN -> "cooldown " + detail + "s";
                case FLOOR_HOLD -> "floor held";
                case SLOT -> "category busy";
                case QUIET_GAP -> "in its quiet gap";
                case ERROR -> "evaluation error";
            };
        }

        /** Tally key; folds extra-condition names and refused settings in. */
        public String tallyKey() {
            if (refusal == Refusal.CONDITION) {
                return "condition(" + detail + ")";
            }
            if (refusal == Refusal.GUARANTEE) {
                return detail;
            }
            return refusal.tallyKey();
        }
    }

    private EventEligibility() {}

    /**
     * Evaluates every scheduling gate for one proposal, first-failure-wins.
     *
     * @param director the director that owns the proposal
     * @param ctx      the evaluation context (may carry a null level)
     * @param config   the proposed event's config
     */
    public static Assessment assess(EventDirector director, EventContext ctx, EventConfig config) {
        // The order of the gates below fixes which refusal is reported and tallied; reordering
        // them changes tallies even for proposals that stay ineligible.
        ResourceLocation id = config.id();

        // 1. Operator turned the event off in config.
        if (ServerConfig.isEventDisabled(id)) {
            return new Assessment(Refusal.DISABLED, id.toString());
        }
        // 2. A setting the event relies on is off.
        String refusedSetting = EventGuarantees.refusedSetting(id);
        if (refusedSetting != null) {
            return new Assessment(Refusal.GUARANTEE, refusedSetting);
        }
        // 3. Trigger-only events are never scheduled.
        List<String> triggerTypes = new ArrayList<>();
        for (TriggerType type : TriggerType.values()) {
            if (TriggerRegistry.getEventsFor(type).contains(id)) {
                triggerTypes.add(type.name().toLowerCase(Locale.ROOT));
            }
        }
        if (!triggerTypes.isEmpty()) {
            return new Assessment(Refusal.TRIGGER_ONLY, String.join(", ", triggerTypes));
        }
        EventDirectorSavedData savedData = ctx.persistentState();
        // 4. Progression floor.
        if (savedData.getProgression() < config.minProgression()) {
            // Detail is the required minimum progression, not the current one.
            return new Assessment(Refusal.PROGRESSION, Long.toString(config.minProgression()));
        }
        // 5. Dimension restriction and minimum players.
        if (ctx.level() != null) {
            if (config.dimension().isPresent() && !ctx.level().dimension().equals(config.dimension().get())) {
                return new Assessment(Refusal.DIMENSION, config.dimension().get().location().toString());
            }
            if (ctx.level().players().size() < config.minPlayers()) {
                return new Assessment(Refusal.PLAYERS, Integer.toString(config.minPlayers()));
            }
        }
        // 6. Extra world-state conditions.
        for (EventCondition condition : config.extraConditions()) {
            if (!condition.test(ctx)) {
                return new Assessment(Refusal.CONDITION, condition.describe());
            }
        }
        // 7. This specific event is still on cooldown (detail in seconds).
        long cooldownTicks = savedData.getCooldownExpiry(id) - ctx.gameTime();
        if (cooldownTicks > 0) {
            return new Assessment(Refusal.COOLDOWN, Long.toString(cooldownTicks / 20L));
        }
        // 8. Concurrent events wait while the pacing floor is held.
        if (config.category() == EventCategory.CONCURRENT && director.isFloorHeld()) {
            return new Assessment(Refusal.FLOOR_HOLD, id.toString());
        }
        // 9. One-of-a-kind slot.
        if (director.isAlreadyActive(id)) {
            return new Assessment(Refusal.SLOT, id.toString());
        }
        // 10. The single exclusive slot is occupied.
        if (config.category() == EventCategory.EXCLUSIVE && director.getExclusiveEvent() != null) {
            return new Assessment(Refusal.SLOT, id.toString());
        }
        // 11. The concurrent roster is at its cap.
        if (config.category() == EventCategory.CONCURRENT
                && director.getConcurrentEvents().size()
                >= EventDirector.MAX_CONCURRENT_MODIFIERS) {
            return new Assessment(Refusal.SLOT, id.toString());
        }
        // 12. Quiet gap since the last start of the same category.
        boolean quietPermitted;
        // Every category other than EXCLUSIVE is measured against the concurrent start clock and
        // quiet ticks.
        if (config.category() == EventCategory.EXCLUSIVE) {
            quietPermitted = EventDirector.isQuietPeriodPermitted(
                    savedData.getLastExclusiveStartGameTime(),
                    ctx.gameTime(),
                    savedData.getExclusiveQuietTicks());
        } else {
            quietPermitted = EventDirector.isQuietPeriodPermitted(
                    savedData.getLastConcurrentStartGameTime(),
                    ctx.gameTime(),
                    savedData.getConcurrentQuietTicks());
        }
        if (!quietPermitted) {
            return new Assessment(Refusal.QUIET_GAP, id.toString());
        }
        // Detail is the event id when no specifics apply.
        return new Assessment(Refusal.READY, id.toString());
    }
}
