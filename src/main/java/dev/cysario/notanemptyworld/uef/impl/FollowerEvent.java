package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.network.PlayerFovTracker;
import dev.cysario.notanemptyworld.registry.ModEntities;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.util.EventEntities;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * "Follower".
 *
 * <p>A Watcher stands behind the player, out of their view. Once seen, it takes one discrete step
 * closer whenever the player looks away or keeps staring at it, until it would come within
 * {@link #CATCH_DISTANCE} - then it vanishes. Being seen at least once grants +2 progression and
 * records an Act 3 encounter.
 *
 * <p>It begins at 40 blocks behind the player.
 */
public class FollowerEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID =
        ResourceLocation.fromNamespaceAndPath("notanemptyworld", "follower");

    /** Starting distance, blocks behind the player. */
    public static final double START_DISTANCE = 40.0;
    /** Distance it walks toward on each step. */
    public static final double STEP = 8.0;
    /** Closest it ever gets - then it vanishes. */
    public static final double CATCH_DISTANCE = 8.0;
    /** Extra distance beyond the current gap before it is re-placed while unseen. */
    public static final double FOLLOW_SLACK = 24.0;
    /** How long, looking away, before it takes its step toward the player. */
    public static final int LOOK_AWAY_TICKS = 20;
    /** Unseen for this long, it seems to give up and never show. */
    public static final int IGNORED_TICKS = 20 * 60;

    /**
     * Degrees to try, in order, for where behind the player it stands, so it is not always dead
     * centre. Centre first.
     */
    public static final double[] BEARING_OFFSETS = {0, 20, -20, 40, -40};

    public enum Stage {
        /** Standing behind the player, unseen. */
        BEHIND,
        /** Seen: stepping when the player looks away or stares. */
        SEEN,
        /** Caught up or faded away; cleanup is the only pending work. */
        FINISHED
    }

    private UUID targetPlayerUuid;
    private UUID watcherUuid;
    private Stage stage = Stage.BEHIND;
    /** The gap to keep while stepping - the single source of truth for where it stands. */
    private double distance = START_DISTANCE;
    private int unseenTicks;
    private int awayTicks;
    private int staredTicks;
    /** Separate sightings this event. */
    private int timesSeen;

    public FollowerEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
            EVENT_ID,
            7,
            EventCategory.EXCLUSIVE,
            42000, 6000, 6000,
            Optional.of(Level.OVERWORLD),
            1,
            4L,
            List.of(EventCondition.progressionAtLeast(4L))
        );
    }

    // ------------------------------------------------------------------
    // Pure logic
    // ------------------------------------------------------------------

    @Override
    public int weightPercentAt(EventContext ctx) {
        // Weighted up once the finale is complete.
        return ctx.persistentState().isFinaleComplete() ? 200 : 60;
    }

    /**
     * A standing spot {@code distance} blocks behind the player, trying each of
     * {@link #BEARING_OFFSETS} in turn: outside the player's view cone, yet with clear line of
     * sight from their eyes. Null if no such spot reaches the ground.
     */
    public static Vec3 behind(ServerPlayer player, ServerLevel level, double distance) {
        // The away angle is read once, so every bearing is judged against the same view cone for
        // this player.
        double awayAngle = PlayerFovTracker.getAwayAngle(player.getUUID());
        for (double offset : BEARING_OFFSETS) {
            // Offsets are tried in array order and the first spot that passes wins, so centre is
            // preferred and the widest angles come last.
            Vec3 candidate = WatcherCloseEncounterEvent.computeSpawnPosition(
                player.position(), player.getYHeadRot() + (float) offset, distance);
            Vec3 feet = WatcherSightingEvent.validateApproachPos(level, candidate.x, candidate.z, player.getY());
            if (feet == null) {
                continue;
            }
            // 1.62 is a fixed eye height over the feet, used only for the visibility checks here;
            // the watcher's own eye height is used later when it is aimed.
            Vec3 eye = feet.add(0, 1.62, 0);
            // Not where the player is looking, but in the open, so turning around reveals it.
            if (!WatcherSightingEvent.isLookingAt(
                player.getViewVector(1.0f), player.getEyePosition(), eye, awayAngle)
                && LineOfSight.clear(level, player.getEyePosition(), eye, player)) {
                return feet;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Eligibility & lifecycle
    // ------------------------------------------------------------------

    @Override
    public boolean canStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            return refuse("level is null");
        }

        // Recorded up front so that an empty player list still leaves a refusal reason behind.
        noteRefusal("no player");
        for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
            if (!player.isAlive() || player.isSpectator() || player.isSleeping() || player.isPassenger()) {
                noteRefusal("player is not awake, alive and on foot");
                continue;
            }
            if (BaseTracker.getInstance().isInsideHome(player.getUUID())) {
                noteRefusal("player is inside home");
                continue;
            }
            // The same placement test onStart repeats; passing it here does not guarantee the spot
            // still exists a tick later.
            if (behind(player, level, START_DISTANCE) == null) {
                noteRefusal("no standing spot 40 blocks behind the player");
                continue;
            }
            // Only the first shuffled player that passes every gate is kept; the rest are never
            // considered.
            targetPlayerUuid = player.getUUID();
            return true;
        }
        return false;
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        // A failed placement leaves watcherUuid null, so cleanup has nothing to discard and
        // timesSeen stays 0.
        if (player == null || !placeBehind(player, ctx.level(), START_DISTANCE)) {
            // The spot evaporated between the gate and now; no retry within this event.
            stage = Stage.FINISHED;
        }
    }

    /**
     * Puts the watcher at {@code atDistance} behind the player: a fresh entity the first time,
     * then the same one teleported. Starts unseen.
     */
    private boolean placeBehind(ServerPlayer player, ServerLevel level, double atDistance) {
        Vec3 feet = behind(player, level, atDistance);
        if (feet == null) {
            return false;
        }
        // Reuses the live watcher when there is one, so later steps move one entity instead of
        // leaving copies behind.
        Entity existing = EventEntities.alive(level, watcherUuid);
        WatcherEntity watcher = existing instanceof WatcherEntity reuse
            ? reuse
            : ModEntities.WATCHER.get().create(level);
        if (watcher == null) {
            return false;
        }
        Vec3 eye = feet.add(0, watcher.getEyeHeight(), 0);
        float yaw = WatcherEntity.computeLookYaw(eye, player.getEyePosition());
        float pitch = WatcherEntity.computeLookPitch(eye, player.getEyePosition());

        // Branches on existing, not on the instanceof result: an entity at watcherUuid that is not
        // a WatcherEntity falls into the teleport branch with a freshly created, never-added
        // watcher.
        if (existing == null) {
            watcher.setPos(feet.x, feet.y, feet.z);
            watcher.setFacing(yaw, pitch);
            // Owner, target and disabled self-discard are set only at creation; teleports keep
            // whatever the entity already has.
            watcher.setSelfDiscardDisabled(true); // this event owns its lifetime
            watcher.setTargetPlayerUuid(player.getUUID());
            watcher.setOwner(this);
            level.addFreshEntity(watcher);
            watcherUuid = watcher.getUUID();
        } else {
            watcher.approachTeleportTo(level, feet, yaw, pitch);
        }
        // Every successful placement, including each step, drops the event back to BEHIND with all
        // counters zeroed, so the watcher must be seen again before it can step further.
        distance = atDistance;
        stage = Stage.BEHIND;
        unseenTicks = 0;
        awayTicks = 0;
        staredTicks = 0;
        return true;
    }

    @Override
    protected void onTick(EventContext ctx) {
        ServerLevel level = ctx.level();
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        Entity watcher = EventEntities.alive(level, watcherUuid);
        // Any lost player, dimension change or vanished watcher ends the event, rather than
        // waiting for them to come back.
        if (player == null || !player.isAlive() || player.level() != level || watcher == null) {
            stage = Stage.FINISHED;
            return;
        }

        switch (stage) {
            case BEHIND -> {
                // While behind, a fixed 10-degree cone counts as being seen; once SEEN, the
                // player's own away angle is used instead.
                if (RedFigureEvent.isInView(player, watcher, level, 10.0)) {
                    stage = Stage.SEEN;
                    timesSeen++;
                    awayTicks = 0;
                    staredTicks = 0;
                    return;
                }
                // A patient watcher, not an endless chase: a full minute nobody saw it ends the story.
                if (++unseenTicks >= IGNORED_TICKS) {
                    stage = Stage.FINISHED;
                    return;
                }
                // Left too far behind: place it back at the current gap.
                if (player.position().distanceTo(watcher.position()) > distance + FOLLOW_SLACK) {
                    placeBehind(player, level, distance);
                }
            }
            case SEEN -> {
                // Steps once the player has looked away long enough, or has stared long enough.
                boolean looking = RedFigureEvent.isInView(player, watcher, level,
                    PlayerFovTracker.getAwayAngle(player.getUUID()));
                // Looking away resets nothing but awayTicks, while staring only ever increments;
                // staredTicks is cleared only by a placement.
                awayTicks = looking ? 0 : awayTicks + 1;
                if (looking) {
                    staredTicks++;
                }
                // Four ticks of staring is enough to step, so watching it does not hold it still.
                if (awayTicks >= LOOK_AWAY_TICKS || staredTicks >= 4) {
                    stepCloser(player, level, ctx);
                }
            }
            case FINISHED -> {
                // Waiting on cleanup only.
            }
        }
    }

    /** One discrete step toward the player; the catch at its end, or giving up if it cannot move. */
    private void stepCloser(ServerPlayer player, ServerLevel level, EventContext ctx) {
        // From 40 with steps of 8 the gaps run 32, 24, 16; the next one, 8, is under 8.5, so the
        // fourth step is the catch. CATCH_DISTANCE is not read here.
        double next = distance - STEP;
        // If a closer spot cannot be found, the event ends with the watcher still standing;
        // cleanup removes it.
        if (next >= 8.5 && placeBehind(player, level, next)) {
            return;
        }
        if (next < 8.5) {
            // It reaches you.
            EventEntities.discard(level, watcherUuid);
        }
        stage = Stage.FINISHED;
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return stage == Stage.FINISHED;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Only counts if it was seen at least once.
        if (timesSeen > 0) {
            // Progression and the Act 3 record are granted once per event, however many times it
            // was seen.
            ctx.persistentState().addProgression(2L, EVENT_ID);
            ctx.persistentState().recordAct3Encounter();
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // An event that never got seen counts as unconfirmed for the cooldown.
        return retryCooldownIfUnconfirmed(timesSeen > 0);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        EventEntities.discard(ctx.level(), watcherUuid);
        // Cleared so a later placement cannot pick the discarded entity up again.
        watcherUuid = null;
    }

    /** Sets the target player without re-running canStart. */
    public void setTargetPlayer(ServerPlayer player) {
        // Only the target is set; no standing spot is checked, so onStart may finish the event at
        // once.
        targetPlayerUuid = player.getUUID();
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public Stage getStage() {
        return stage;
    }

    public double getDistance() {
        return distance;
    }

    public int getTimesSeen() {
        return timesSeen;
    }

    public UUID getWatcherUuid() {
        return watcherUuid;
    }
}
