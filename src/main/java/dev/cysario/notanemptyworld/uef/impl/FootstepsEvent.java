/*
 * Plays phantom footstep sounds to one living player, placing each step 2 to 3 blocks along the
 * player's current yaw, or on a cave floor below that spot, and counts a step as heard only when
 * the built-in loudness model says the player could hear it. onStart picks the target, resets the
 * run counters, rolls a target of 4 to 6 steps and registers the instance in a static active set.
 * onTick checks the player each tick and hands off to tickMenuMoment, which holds until there is a
 * menu moment, the player is not moving with the screen closed, and the surroundings are quiet; it
 * then paces steps 10 to 14 ticks apart. Three heard steps confirm the run, which grants
 * progression on completion, while an unconfirmed run returns the retry cooldown. The static
 * helpers build and send sound packets, and the playSound and playStepSound variants record each
 * mod sound per player UUID in a shared map that the quiet check reads back.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Passi fantasma accanto al giocatore, piazzati nella direzione in cui guarda.
 * <p>
 * Distanza del passo = 2 + random(0..1) blocchi.
 * <p>
 * Si svolge in background mentre il giocatore continua a giocare.
 */
public class FootstepsEvent extends WorldEvent {
    /**
     * Identifier passed to the default config and credited in onComplete when a confirmed run adds
     * progression.
     */
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "footsteps");

    /**
     * Soglia di movimento considerata fermo (≤ 0.01 blocchi).
     */
    public static final double STOPPED_MOVEMENT_THRESHOLD = 0.01;

    /**
     * Passo ogni 10–14 tick (in modo casuale).
     */
    public static final int MIN_STEP_DELAY_TICKS = 10;
    public static final int MAX_STEP_DELAY_TICKS = 14;

    public static final int MIN_STEPS = 4;
    public static final int MAX_STEPS = 6;

    /**
     * Distanza del passo dal giocatore: 2–3 blocchi.
     */
    public static final double MIN_STEP_DISTANCE = 2.0;
    /**
     * rollStepDistance draws from the half-open range [2.0, 3.0), because nextDouble stays below
     * 1, so a distance of exactly 3.0 is never produced.
     */
    public static final double MAX_STEP_DISTANCE = 3.0;
    /**
     * Applied on top of the fixed 0.15 factor in calculateStepVolume, so a block sound type with
     * volume 1.0 yields a packet volume of 0.45.
     */
    public static final float STEP_VOLUME_MULTIPLIER = 3.0F;

    /**
     * Passi sotto il giocatore: pavimento di una grotta tra {@value #BENEATH_MIN_DEPTH} e {@value #BENEATH_MAX_DEPTH}
     * blocchi più in basso. {@value #BENEATH_CHANCE} = probabilità 0.0–1.0 di scegliere questo stile.
     */
    public static final double BENEATH_CHANCE = 0.5;
    /**
     * Depths are scanned inclusively from 2 to 4, both by caveFloorBeneath and by the air fallback
     * in createStepSoundPacket.
     */
    public static final int BENEATH_MIN_DEPTH = 2;
    public static final int BENEATH_MAX_DEPTH = 4;
    /**
     * With a sound type volume of 1.0, this gives 1.0 * 0.15 * 4.5 = 0.675 for steps played on a
     * cave floor.
     */
    public static final float BENEATH_STEP_VOLUME_MULTIPLIER = 4.5F;
    /**
     * isAudibleFrom compares against this value; for a 0.45 volume step, loudness stays at or
     * above 0.35 only within 16 * (1 - 0.35 / 0.45), about 3.56 blocks of the eyes.
     */
    public static final float MIN_AUDIBLE_LOUDNESS = 0.35F;
    /**
     * Number of steps counted as audible (stepsHeard) needed before confirmed is set.
     */
    public static final int CONFIRM_STEPS = 3;
    /**
     * Lower and upper duration bounds passed to the event config.
     */
    public static final int MIN_DURATION_TICKS = 6000;
    public static final int MAX_DURATION_TICKS = 9000;
    /**
     * Half-size of the cube searched around the feet; hostile mobs anywhere in that cube count,
     * even at a corner up to about 10.4 blocks away, since no distance is checked for them.
     */
    public static final double QUIET_ENTITY_RADIUS = 6.0;
    /**
     * Non-hostile living mobs disturb only when their distance to the player is at most this
     * value, e.g. a mob at 3.0 blocks holds the event and one at 3.5 does not.
     */
    public static final double QUIET_PASSIVE_RADIUS = 3.0;
    /**
     * The fluid scan covers a 7x7x7 block cube (343 positions) centred on the player's block.
     */
    public static final int QUIET_FLUID_RADIUS = 3;
    /**
     * A recorded sound counts as playing while the current game time minus its recorded time is at
     * most 60, so a sound at tick 1000 blocks through tick 1060 and clears at 1061.
     */
    public static final long MOD_SOUND_ACTIVITY_TAIL_TICKS = 60;
    public static final int QUIET_PAUSE_LIMIT_TICKS = 20 * 20;

    /**
     * Reasons checked by stillnessRefusal in this order; only the first failing reason is
     * reported.
     */
    public enum StillnessRefusal {
        NONE,
        NO_PLAYER,
        MOVING,
        AIRBORNE,
        PASSENGER;

        /**
         * Short label for logs; the switch covers every constant, so each value has a text.
         */
        public String describe() {
            return switch (this) {
                case NONE -> "still";
                case NO_PLAYER -> "no player";
                case MOVING -> "moving";
                case AIRBORNE -> "not on the ground";
                case PASSENGER -> "riding";
            };
        }
    }

    /**
     * Reasons returned by quietRefusal, which stops at the first failing check in roughly this
     * order.
     */
    public enum QuietRefusal {
        NONE,
        NO_PLAYER,
        NO_LEVEL,
        BUSY,
        MOD_SOUND,
        SILENCE,
        NEARBY_ENTITY,
        FLUID;

        public String describe() {
            return switch (this) {
                case NONE -> "quiet";
                case NO_PLAYER -> "no player";
                case NO_LEVEL -> "no level";
                case BUSY -> "riding, flying or swimming";
                case MOD_SOUND -> "another mod sound just played";
                case SILENCE -> "inside a silence";
                case NEARBY_ENTITY -> "a hostile mob within 6 blocks or another mob within 3";
                case FLUID -> "moving fluid nearby";
            };
        }
    }

    /**
     * Game time of the latest mod sound sent to a player, together with the event that produced it. An event is
     * exempt from its own sounds when checking for quiet.
     */
    private record ModSoundActivity(long gameTime, ResourceLocation ownerId) {
    }

    /**
     * One entry per player UUID holding only the latest sound, because put replaces the previous
     * record; a concurrent map is used because this static state is shared by every event
     * instance, and it is only emptied by the testing hook.
     */
    private static final Map<UUID, ModSoundActivity> LAST_MOD_SOUND_ACTIVITY = new ConcurrentHashMap<>();

    /**
     * Istanze di Footsteps attualmente in corso.
     */
    private static final Set<FootstepsEvent> ACTIVE_EVENTS = ConcurrentHashMap.newKeySet();

    /**
     * UUID del giocatore tracciato per questa istanza di evento.
     */
    private UUID targetPlayerUuid;

    /**
     * Direzione (yaw) verso cui viene piazzato il prossimo passo.
     */
    private float stepYaw;

    /**
     * Stile scelto una volta sola (al primo passo), poi fisso.
     * {@code true} = passi sul pavimento di una grotta sotto di te; {@code false} = passi accanto.
     */
    private Boolean beneath = null;

    /**
     * Ticks left before the next step; every hold in tickMenuMoment zeroes it, so the first tick
     * after a hold plays a step at once.
     */
    private int delayTicksRemaining;
    /**
     * Set once three audible steps are heard and not cleared again during the run; it decides both
     * progression in onComplete and the retry cooldown.
     */
    private boolean confirmed;
    /**
     * Counts every step whose packet was built, whether or not it reached or was heard by the
     * player; isComplete compares it with stepsTarget.
     */
    private int stepsPlayed;
    /**
     * Counts steps for which deliverAudibly reported the sound as audible.
     */
    private int stepsHeard;
    /**
     * Starts at MAX_STEPS and is re-rolled to 4..6 in onStart after resetForRun.
     */
    private int stepsTarget = MAX_STEPS;
    /** Last position seen in {@code tickMenuMoment} (null until the first tick). */
    private Vec3 lastPlayerPos;
    /**
     * Counts beside steps whose sound came from the block under the player because the step spot
     * had no material; cave-floor steps never add to it.
     */
    private int fallbackSteps;
    /**
     * Remembers the last logged hold reason so logHold writes a line only when the reason changes.
     */
    private String lastHoldReason;

    /**
     * Dimension of the running instance, set in onStart and cleared in onCleanup; isActiveIn
     * compares against it.
     */
    private ResourceKey<Level> dimensionKey;

    public FootstepsEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        // Default config with a single condition requiring progression of at least 0; the duration
        // bounds come from the constants above.
        return new EventConfig(
                EVENT_ID,
                10,
                EventCategory.CONCURRENT,
                24000, // 20 minuti
                MIN_DURATION_TICKS,
                MAX_DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                0L,
                List.of(EventCondition.progressionAtLeast(0))
        );
    }

    /**
     * Moves the position horizontally only; the y coordinate is copied from the player position
     * unchanged.
     */
    public static Vec3 computeStepPosition(Vec3 playerPos, float yaw, double distance) {
        double rad = Math.toRadians(yaw);
        double x = playerPos.x - Math.sin(rad) * distance;
        // Minecraft yaw 0 faces +Z, so the X offset is the negated sine and cos gives the Z offset;
        // yaw 90 with distance 2 from (0,y,0) gives (-2,y,0).
        double z = playerPos.z + Math.cos(rad) * distance;
        return new Vec3(x, playerPos.y, z);
    }

    /**
     * Absolute shortest difference between two yaws in degrees, from 0 to 180; for example 350 and
     * 10 give 20.
     */
    public static float computeYawDelta(float yawA, float yawB) {
        return Mth.degreesDifferenceAbs(yawA, yawB);
    }

    /**
     * Compares squared horizontal displacement with the squared threshold, which avoids a square
     * root; dx = 0.006 and dz = 0.008 give exactly 0.0001 and so count as moving.
     */
    public static boolean isMoving(double dx, double dz) {
        return dx * dx + dz * dz >= STOPPED_MOVEMENT_THRESHOLD * STOPPED_MOVEMENT_THRESHOLD;
    }

    public static boolean isMoving(double currentX, double currentZ, double lastX, double lastZ) {
        return isMoving(currentX - lastX, currentZ - lastZ);
    }

    public static boolean isStopped(double dx, double dz) {
        return !isMoving(dx, dz);
    }

    /**
     * Checks run in order null player, moving flag, on ground, riding, so a player who is both
     * moving and airborne reports MOVING.
     */
    public static StillnessRefusal stillnessRefusal(Player player, boolean moving) {
        if (player == null) {
            return StillnessRefusal.NO_PLAYER;
        }
        if (moving) {
            return StillnessRefusal.MOVING;
        }
        if (!player.onGround()) {
            return StillnessRefusal.AIRBORNE;
        }
        if (player.isPassenger()) {
            return StillnessRefusal.PASSENGER;
        }
        return StillnessRefusal.NONE;
    }

    public static boolean isStandingStill(Player player, boolean moving) {
        return stillnessRefusal(player, moving) == StillnessRefusal.NONE;
    }

    /**
     * Passes no owner id, so every recorded mod sound, including footsteps' own, can hold the
     * check.
     */
    public static boolean isQuietAround(Player player) {
        return isQuietAround(player, null);
    }

    /**
     * Same check, but sounds produced by the event {@code ownEventId} do not count as foreign activity.
     */
    public static boolean isQuietAround(Player player, ResourceLocation ownEventId) {
        return quietRefusal(player, ownEventId) == QuietRefusal.NONE;
    }

    public static QuietRefusal quietRefusal(Player player) {
        return quietRefusal(player, null);
    }

    /**
     * Returns the first failing reason: missing player or level, busy, recent mod sound, silence,
     * disturbing entity, then fluid; NONE only when all checks pass.
     */
    public static QuietRefusal quietRefusal(Player player, ResourceLocation ownEventId) {
        if (player == null) {
            return QuietRefusal.NO_PLAYER;
        }

        Level level = player.level();
        if (level == null) {
            return QuietRefusal.NO_LEVEL;
        }

        Abilities abilities = player.getAbilities();

        // The busy check runs only when getAbilities returns a value; if it is null, riding,
        // gliding and swimming are not checked here either.
        if (abilities != null
                && (player.isPassenger()
                || player.isFallFlying()
                || abilities.flying
                || player.isSwimming())) {
            return QuietRefusal.BUSY;
        }

        if (isModSoundPlaying(player, ownEventId)) {
            return QuietRefusal.MOD_SOUND;
        }

        if (SilenceEvent.isPositionSilenced(level, player.getX(), player.getY(), player.getZ())) {
            return QuietRefusal.SILENCE;
        }

        // This is the feet position, not the eye position.
        Vec3 feet = player.position();
        // Cube 12 blocks on a side centred on the feet; the per-entity predicate then narrows
        // non-hostile mobs to 3 blocks.
        AABB quietBox = new AABB(
                feet.x - QUIET_ENTITY_RADIUS,
                feet.y - QUIET_ENTITY_RADIUS,
                feet.z - QUIET_ENTITY_RADIUS,
                feet.x + QUIET_ENTITY_RADIUS,
                feet.y + QUIET_ENTITY_RADIUS,
                feet.z + QUIET_ENTITY_RADIUS
        );

        // getEntities leaves out the player itself; distance is the real distance to the player,
        // not the box extent.
        List<Entity> nearby = level.getEntities(player, quietBox, entity ->
                isDisturbingEntity(entity, entity.distanceTo(player)));
        if (!nearby.isEmpty()) {
            return QuietRefusal.NEARBY_ENTITY;
        }

        BlockPos playerBlock = player.blockPosition();
        // The fluid scan is centred on the block containing the player's position.
        if (playerBlock != null && hasDisturbingFluid(level, playerBlock)) {
            return QuietRefusal.FLUID;
        }

        return QuietRefusal.NONE;
    }

    /**
     * Only living, alive, non-player, non-armor-stand entities can disturb; hostile ones (Enemy)
     * do so at any distance passed in, others only within 3 blocks.
     */
    public static boolean isDisturbingEntity(Entity entity, double distance) {
        if (!(entity instanceof LivingEntity)
                || entity instanceof Player
                || entity instanceof ArmorStand
                || !entity.isAlive()) {
            return false;
        }
        return entity instanceof Enemy || distance <= QUIET_PASSIVE_RADIUS;
    }

    /**
     * Scans every block in the inclusive cube; lava of any kind, non-source (flowing) water and
     * bubble columns disturb, while still source water does not.
     */
    private static boolean hasDisturbingFluid(Level level, BlockPos center) {
        BlockPos min = center.offset(-QUIET_FLUID_RADIUS, -QUIET_FLUID_RADIUS, -QUIET_FLUID_RADIUS);
        BlockPos max = center.offset(QUIET_FLUID_RADIUS, QUIET_FLUID_RADIUS, QUIET_FLUID_RADIUS);

        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.isEmpty()) {
                if (fluid.is(FluidTags.LAVA)) {
                    return true;
                }
                if (fluid.is(FluidTags.WATER) && !fluid.isSource()) {
                    return true;
                }
            }
            if (level.getBlockState(pos).is(Blocks.BUBBLE_COLUMN)) {
                return true;
            }
        }
        return false;
    }

    public static void markModSoundPlayed(Player player) {
        markModSoundPlayed(player, null);
    }

    /** Records a mod sound sent to {@code player}, attributed to {@code ownerId} (may be null). */
    public static void markModSoundPlayed(Player player, ResourceLocation ownerId) {
        if (player == null || player.level() == null || player.getUUID() == null) {
            return;
        }
        LAST_MOD_SOUND_ACTIVITY.put(player.getUUID(), new ModSoundActivity(
                player.level().getGameTime(), ownerId));
    }

    @VisibleForTesting
    public static void clearModSoundActivityForTesting() {
        LAST_MOD_SOUND_ACTIVITY.clear();
    }

    /**
     * Vero se un evento Footsteps è in corso in questa dimensione.
     */
    public static boolean isActiveIn(ResourceKey<Level> dimensionKey) {
        if (dimensionKey == null) {
            return false;
        }

        for (FootstepsEvent event : ACTIVE_EVENTS) {
            if (dimensionKey.equals(event.dimensionKey)) {
                return true;
            }
        }

        return false;
    }

    @VisibleForTesting
    public static void clearActiveForTesting() {
        ACTIVE_EVENTS.clear();
    }

    @VisibleForTesting
    public static int activeCountForTesting() {
        return ACTIVE_EVENTS.size();
    }

    /**
     * An event is exempt only when its id equals the stored owner; a null owner never matches, so
     * such a sound blocks every caller until 60 ticks have passed.
     */
    private static boolean isModSoundPlaying(Player player, ResourceLocation ownEventId) {
        UUID uuid = player.getUUID();
        if (uuid == null) {
            return false;
        }

        ModSoundActivity lastSound = LAST_MOD_SOUND_ACTIVITY.get(uuid);
        if (lastSound == null || player.level() == null) {
            return false;
        }
        // The calling event's own sounds never pause itself.
        if (ownEventId != null && ownEventId.equals(lastSound.ownerId())) {
            return false;
        }
        return player.level().getGameTime() - lastSound.gameTime() <= MOD_SOUND_ACTIVITY_TAIL_TICKS;
    }

    /**
     * A null random gives the minimum distance of 2.0; otherwise the distance is uniform in [2.0,
     * 3.0).
     */
    public static double rollStepDistance(RandomSource random) {
        if (random == null) {
            return MIN_STEP_DISTANCE;
        }
        return MIN_STEP_DISTANCE + random.nextDouble() * (MAX_STEP_DISTANCE - MIN_STEP_DISTANCE);
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    /**
     * A silence in the dimension refuses even a preset target; with a target already set, the
     * living-player scan is skipped.
     */
    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx.level() == null) {
            return refuse("level is null");
        }

        if (SilenceEvent.isActiveIn(ctx.level().dimension())) {
            return refuse("a silence is active");
        }

        if (targetPlayerUuid != null) {
            return true;
        }

        for (Player player : EventPlayers.of(ctx.level(), ctx)) {
            if (player.isAlive()) {
                return true;
            }
        }

        return refuse("no living player");
    }

    /**
     * Order matters here: resetForRun sets stepsTarget back to MAX_STEPS, so the roll of 4 +
     * nextInt(3), giving 4..6, must come after it or every run would target 6 steps.
     */
    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            throw new IllegalStateException("Cannot start Footsteps event without level");
        }

        if (targetPlayerUuid == null) {
            // Taking the first living player from a shuffled list picks one at random; if there is
            // none, the start throws.
            Player target = null;
            // Random living player as target.
            List<ServerPlayer> shuffled = EventPlayers.shuffled(level, ctx);
            for (Player player : shuffled) {
                if (player.isAlive()) {
                    target = player;
                    break;
                }
            }

            if (target == null) {
                throw new IllegalStateException("No living player available for Footsteps event");
            }
            targetPlayerUuid = target.getUUID();
            stepYaw = target.getYRot();
        } else {
            // With a preset target who is not in the level, stepYaw keeps its previous value.
            Player targeted = level.getPlayerByUUID(targetPlayerUuid);
            if (targeted != null) {
                stepYaw = targeted.getYRot();
            }
        }
        // A reused instance must start like a fresh one
        resetForRun();
        stepsTarget = MIN_STEPS + ctx.random().nextInt(MAX_STEPS - MIN_STEPS + 1);
        dimensionKey = level.dimension();
        // Registering the instance makes isActiveIn report this dimension until onCleanup removes
        // it.
        ACTIVE_EVENTS.add(this);
    }

    /**
     * Clears the per-run counters, the hold state and the last seen position so a reused instance
     * counts from zero.
     */
    private void resetForRun() {
        confirmed = false;
        delayTicksRemaining = 0;
        stepsPlayed = 0;
        stepsHeard = 0;
        stepsTarget = MAX_STEPS;
        lastPlayerPos = null;
        fallbackSteps = 0;
        lastHoldReason = null;
    }

    /**
     * Runs each tick: it cancels on a missing level or target, a dead player or a non-server
     * player, and only waits while the level has no players at all.
     */
    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }

        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null) {
            // Giocatore non presente: se il livello è vuoto si aspetta, altrimenti l'evento viene annullato.
            if (ctx.level().players().isEmpty()) {
                return;
            }
            cancel(ctx);
            return;
        }
        if (!player.isAlive()) {
            cancel(ctx);
            return;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The tracker is fed this tick's game time before tickMenuMoment asks it whether a
            // menu moment is going on.
            MenuMomentTracker.observe(serverPlayer, ctx.gameTime());
            tickMenuMoment(serverPlayer, ctx);
        } else {
            // Only server players can be served.
            cancel(ctx);
        }
    }

    /** Plays the steps only during a menu moment, while the player is still and it is quiet around. */
    private void tickMenuMoment(ServerPlayer player, EventContext ctx) {
        Vec3 pos = player.position();
        boolean moved = lastPlayerPos != null
                && isMoving(pos.x - lastPlayerPos.x, pos.z - lastPlayerPos.z);
        lastPlayerPos = pos;

        if (!MenuMomentTracker.isMenuMoment(player, ctx.gameTime())) {
            delayTicksRemaining = 0;
            logHold(ctx, "menu: waiting for a menu moment");
            return;
        }
        // Moving blocks steps only when no screen is open, so the player may move while a menu is
        // open.
        if (moved && !MenuMomentTracker.isScreenOpen(player)) {
            delayTicksRemaining = 0;
            logHold(ctx, "stillness: moving after closing a menu");
            return;
        }

        // Passes no owner id, so sounds recorded by any sound helper hold the steps for their
        // 60-tick tail.
        QuietRefusal quiet = quietRefusal(player);
        if (quiet != QuietRefusal.NONE) {
            delayTicksRemaining = 0;
            logHold(ctx, "quiet: " + quiet.describe());
            return;
        }

        // A null reason resets lastHoldReason, so the next hold is logged again even if its reason
        // matches the earlier one.
        logHold(ctx, null);

        if (delayTicksRemaining > 0) {
            delayTicksRemaining--;
            return;
        }

        // The yaw is read again right before each step, so every step follows the direction the
        // player faces now.
        stepYaw = player.getYRot();
        playStep(player, ctx.level(), ctx);

        if (stepsHeard >= CONFIRM_STEPS) {
            confirmed = true;
        }

        // Delay is 10 + nextInt(5), giving 10..14; since a step plays only on a tick that finds
        // the delay at 0, a delay of 12 places the next step 13 ticks later.
        delayTicksRemaining = MIN_STEP_DELAY_TICKS + ctx.random().nextInt(
                MAX_STEP_DELAY_TICKS - MIN_STEP_DELAY_TICKS + 1);
    }

    /** Logs a hold reason once per change, not on every tick; a null reason only resets the state. */
    private void logHold(EventContext ctx, String reason) {
        if (Objects.equals(lastHoldReason, reason)) {
            return;
        }
        lastHoldReason = reason;
        if (reason != null && DebugLog.isEnabled()) {
            DebugLog.log(ctx, "EVENT", "footsteps hold reason=" + reason);
        }
    }

    /**
     * Scales the sound type's volume by a fixed 0.15; a volume of 1.0 gives 0.15.
     */
    public static float calculateStepVolume(float soundTypeVolume) {
        return soundTypeVolume * 0.15F;
    }

    /**
     * Example: 1.0 * 0.15 * 3.0 = 0.45 for a beside step on a block with volume 1.0.
     */
    public static float calculateStepVolume(float soundTypeVolume, float volumeMultiplier) {
        return soundTypeVolume * 0.15F * volumeMultiplier;
    }

    public static float calculateStepPitch(float soundTypePitch) {
        return soundTypePitch;
    }

    /**
     * Radius is 16 blocks for any volume up to 1 and grows with louder sounds, e.g. volume 2 gives
     * 32.
     */
    public static double audibleRadius(float volume) {
        return 16.0 * Math.max(volume, 1.0F);
    }

    /**
     * Linear falloff: gain min(volume, 1) times (1 - distance / radius); volume 0.45 at distance 2
     * gives 0.45 * 0.875 = 0.394, audible, and at 4 gives 0.3375, below 0.35.
     */
    public static float perceivedLoudness(float volume, double distance) {
        if (volume <= 0.0F || distance < 0.0) {
            return 0.0F;
        }
        double radius = audibleRadius(volume);
        if (distance >= radius) {
            return 0.0F;
        }
        return (float) (Math.min(volume, 1.0F) * (1.0 - distance / radius));
    }

    /**
     * Inverse of perceivedLoudness: for distance below 16 it first tries a volume of at most 1,
     * e.g. loudness 0.35 at distance 2 gives 0.35 / 0.875 = 0.4; otherwise it uses the
     * louder-than-1 form, e.g. 20 / (16 * 0.65) = 1.92; the result is capped at maxVolume.
     */
    public static float volumeForLoudness(float loudness, double distance, float maxVolume) {
        double belowFullVolume = loudness / (1.0 - distance / 16.0);
        double volume = distance < 16.0 && belowFullVolume <= 1.0
                ? belowFullVolume
                : distance / (16.0 * (1.0 - loudness));
        return (float) Math.min(volume, maxVolume);
    }

    /**
     * Solves gain * (1 - d / radius) = minLoudness for d; volume 0.45 and 0.35 give 16 * (1 -
     * 0.778), about 3.56, and a gain at or below the threshold returns 0.
     */
    public static double maxDistanceForLoudness(float volume, float minLoudness) {
        float gain = Math.min(volume, 1.0F);
        if (gain <= minLoudness) {
            return 0.0;
        }
        return audibleRadius(volume) * (1.0 - minLoudness / gain);
    }

    public static ClientboundSoundPacket createStepSoundPacket(ServerLevel level, Vec3 stepPos, RandomSource random) {
        return createStepSoundPacket(level, stepPos, random, 1.0F);
    }

    /**
     * Materiale del passo: il blocco sotto il passo o, se è aria, il primo blocco non d'aria tra
     * {@value #BENEATH_MIN_DEPTH} e {@value #BENEATH_MAX_DEPTH} blocchi più in basso.
     */
    public static ClientboundSoundPacket createStepSoundPacket(ServerLevel level, Vec3 stepPos, RandomSource random,
                                                               float volumeMultiplier) {
        // Returns null for missing input, when no non-air block is found, or when the block's
        // sound type has no step sound.
        if (level == null || stepPos == null || random == null) {
            return null;
        }

        BlockPos basePos = BlockPos.containing(stepPos);
        BlockState state = level.getBlockState(basePos.below());
        if (state.isAir()) {
            // The block directly below was already read, so the loop tries depths 2 to 4 and takes
            // the first non-air block.
            for (int dy = BENEATH_MIN_DEPTH; dy <= BENEATH_MAX_DEPTH; dy++) {
                BlockState candidate = level.getBlockState(basePos.below(dy));
                if (!candidate.isAir()) {
                    state = candidate;
                    break;
                }
            }
        }
        if (state.isAir()) {
            return null;
        }

        SoundType soundType = state.getSoundType();
        SoundEvent stepSound = soundType.getStepSound();
        if (stepSound == null) {
            return null;
        }

        float volume = calculateStepVolume(soundType.getVolume(), volumeMultiplier);
        float pitch = calculateStepPitch(soundType.getPitch());
        return createSoundPacket(stepSound, SoundSource.PLAYERS, stepPos, volume, pitch, random);
    }

    public static ClientboundSoundPacket createPlayerSurfaceStepPacket(ServerLevel level, Vec3 stepPos,
                                                                       BlockPos playerBlockPos, RandomSource random) {
        return createPlayerSurfaceStepPacket(level, stepPos, playerBlockPos, random, 1.0F);
    }

    /**
     * The material comes from the block under the player, but the sound is still placed at
     * stepPos.
     */
    public static ClientboundSoundPacket createPlayerSurfaceStepPacket(ServerLevel level, Vec3 stepPos,
                                                                       BlockPos playerBlockPos,
                                                                       RandomSource random,
                                                                       float volumeMultiplier) {
        if (level == null || stepPos == null || playerBlockPos == null || random == null) {
            return null;
        }

        BlockState state = level.getBlockState(playerBlockPos.below());
        if (state.isAir()) {
            return null;
        }

        SoundType soundType = state.getSoundType();
        SoundEvent stepSound = soundType.getStepSound();
        if (stepSound == null) {
            return null;
        }

        float volume = calculateStepVolume(soundType.getVolume(), volumeMultiplier);
        float pitch = calculateStepPitch(soundType.getPitch());
        return createSoundPacket(stepSound, SoundSource.PLAYERS, stepPos, volume, pitch, random);
    }

    public static ClientboundSoundPacket createSoundPacket(Holder<SoundEvent> sound, SoundSource source, Vec3 pos,
                                                           float volume, float pitch, long seed) {
        if (sound == null || source == null || pos == null) {
            return null;
        }

        return new ClientboundSoundPacket(sound, source, pos.x, pos.y, pos.z, volume, pitch, seed);
    }

    /**
     * Draws one long from the random source as the packet seed.
     */
    public static ClientboundSoundPacket createSoundPacket(Holder<SoundEvent> sound, SoundSource source, Vec3 pos,
                                                           float volume, float pitch, RandomSource random) {
        if (sound == null || source == null || pos == null || random == null) {
            return null;
        }

        return createSoundPacket(sound, source, pos, volume, pitch, random.nextLong());
    }

    public static ClientboundSoundPacket createSoundPacket(SoundEvent sound, SoundSource source, Vec3 pos,
                                                           float volume, float pitch, RandomSource random) {
        if (sound == null) {
            return null;
        }

        return createSoundPacket(Holder.direct(sound), source, pos, volume, pitch, random);
    }

    public static ClientboundSoundPacket createSoundPacket(SoundEvent sound, SoundSource source, Vec3 pos,
                                                           float volume, float pitch, long seed) {
        if (sound == null) {
            return null;
        }

        return createSoundPacket(Holder.direct(sound), source, pos, volume, pitch, seed);
    }

    public static boolean playSound(Player player, Holder<SoundEvent> sound, SoundSource source, Vec3 pos,
                                    float volume, float pitch, RandomSource random) {
        return playSound(player, sound, source, pos, volume, pitch, random, null);
    }

    /**
     * Builds the packet first; only for a connected server player does it then log, record the
     * sound with its owner, notify SilenceEvent and send. The result says whether the sound is
     * audible by the loudness model, not whether it was sent.
     */
    public static boolean playSound(Player player, Holder<SoundEvent> sound, SoundSource source, Vec3 pos,
                                    float volume, float pitch, RandomSource random, ResourceLocation ownerId) {
        if (player == null || sound == null || source == null || pos == null || random == null) {
            return false;
        }

        ClientboundSoundPacket packet = createSoundPacket(sound, source, pos, volume, pitch, random);
        if (packet == null || !(player instanceof ServerPlayer serverPlayer) || serverPlayer.connection == null) {
            return false;
        }

        DebugLog.sound(player, packet);
        markModSoundPlayed(player, ownerId);
        SilenceEvent.markSoundObserved(player);
        return deliverAudibly(serverPlayer, packet);
    }

    public static boolean playSound(Player player, SoundEvent sound, SoundSource source, Vec3 pos,
                                    float volume, float pitch, RandomSource random) {
        return playSound(player, sound, source, pos, volume, pitch, random, null);
    }

    public static boolean playSound(Player player, SoundEvent sound, SoundSource source, Vec3 pos,
                                    float volume, float pitch, RandomSource random, ResourceLocation ownerId) {
        return sound != null && playSound(player, Holder.direct(sound), source, pos, volume, pitch, random, ownerId);
    }

    /**
     * Uses the position and volume carried in the packet and measures from the player's eyes.
     */
    public static boolean isAudibleTo(Player player, ClientboundSoundPacket packet) {
        return isAudibleFrom(player, new Vec3(packet.getX(), packet.getY(), packet.getZ()), packet.getVolume());
    }

    public static boolean isAudibleFrom(Player player, Vec3 pos, float volume) {
        return perceivedLoudness(volume, player.getEyePosition().distanceTo(pos)) >= MIN_AUDIBLE_LOUDNESS;
    }

    /**
     * The packet is always sent; the return value only reports the loudness check, so an inaudible
     * step still reaches the client.
     */
    public static boolean deliverAudibly(ServerPlayer player, ClientboundSoundPacket packet) {
        player.connection.send(packet);
        return isAudibleTo(player, packet);
    }

    public static boolean playStepSound(ServerLevel level, Player player, Vec3 stepPos, RandomSource random) {
        return playStepSound(level, player, stepPos, random, 1.0F);
    }

    /**
     * Records the sound with a null owner, so no event is exempt from it in the quiet check.
     */
    public static boolean playStepSound(ServerLevel level, Player player, Vec3 stepPos, RandomSource random,
                                        float volumeMultiplier) {
        if (level == null || player == null || stepPos == null || random == null) {
            return false;
        }

        ClientboundSoundPacket packet = createStepSoundPacket(level, stepPos, random, volumeMultiplier);
        if (packet == null) {
            return false;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.connection == null) {
            return false;
        }

        DebugLog.sound(player, packet);
        markModSoundPlayed(player);
        SilenceEvent.markSoundObserved(player);
        return deliverAudibly(serverPlayer, packet);
    }

    public static boolean playStepSoundWithFallback(ServerLevel level, Player player, Vec3 stepPos,
                                                    RandomSource random) {
        return playStepSoundWithFallback(level, player, stepPos, random, 1.0F);
    }

    public static boolean playStepSoundWithFallback(ServerLevel level, Player player, Vec3 stepPos,
                                                    RandomSource random, float volumeMultiplier) {
        return playStepSoundWithFallback(level, player, stepPos, random, volumeMultiplier, null);
    }

    /**
     * The fallback flag from createStepSoundDelivery is not used here; both kinds of packet are
     * delivered the same way.
     */
    public static boolean playStepSoundWithFallback(ServerLevel level, Player player, Vec3 stepPos,
                                                    RandomSource random, float volumeMultiplier,
                                                    ResourceLocation ownerId) {
        StepSoundDelivery delivery = createStepSoundDelivery(level, player, stepPos, random, volumeMultiplier);
        ClientboundSoundPacket packet = delivery.packet();
        if (packet == null) {
            return false;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.connection == null) {
            return false;
        }

        DebugLog.sound(player, packet);
        markModSoundPlayed(player, ownerId);
        SilenceEvent.markSoundObserved(player);
        return deliverAudibly(serverPlayer, packet);
    }

    /**
     * fallback is true when the material was taken from under the player; in that case packet can
     * still be null if that block is air or has no step sound.
     */
    public record StepSoundDelivery(ClientboundSoundPacket packet, boolean fallback) {
        public static final StepSoundDelivery NONE = new StepSoundDelivery(null, false);
    }

    /**
     * Tries the step spot's material first, then the block under the player; NONE is returned only
     * for missing input.
     */
    public static StepSoundDelivery createStepSoundDelivery(ServerLevel level, Player player, Vec3 stepPos,
                                                            RandomSource random, float volumeMultiplier) {
        if (level == null || player == null || stepPos == null || random == null) {
            return StepSoundDelivery.NONE;
        }

        ClientboundSoundPacket packet = createStepSoundPacket(level, stepPos, random, volumeMultiplier);
        if (packet != null) {
            return new StepSoundDelivery(packet, false);
        }

        packet = createPlayerSurfaceStepPacket(level, stepPos, BlockPos.containing(player.position()), random,
                volumeMultiplier);
        return new StepSoundDelivery(packet, true);
    }

    /**
     * Needs a solid-rendering block directly under the step, then looks 2 to 4 blocks down for an
     * air block with air above and a solid block below, and returns that air block's height at the
     * step's x and z.
     */
    public static Vec3 caveFloorBeneath(ServerLevel level, Vec3 stepPos) {
        BlockPos column = BlockPos.containing(stepPos);
        if (!level.getBlockState(column.below()).isSolidRender(level, column.below())) {
            return null; // niente pavimento solido sotto il passo: niente sotterraneo
        }
        for (int depth = BENEATH_MIN_DEPTH; depth <= BENEATH_MAX_DEPTH; depth++) {
            BlockPos floor = column.below(depth);
            if (level.getBlockState(floor).isAir()
                    && level.getBlockState(floor.above()).isAir()
                    && level.getBlockState(floor.below()).isSolidRender(level, floor.below())) {
                return new Vec3(stepPos.x, floor.getY(), stepPos.z);
            }
        }
        return null;
    }

    /**
     * Each step either plays on a cave floor, beside the player, or is dropped when no material is
     * found; only played steps advance stepsPlayed.
     */
    private void playStep(Player player, ServerLevel level, EventContext ctx) {
        double dist = rollStepDistance(ctx.random());
        Vec3 stepPos = computeStepPosition(player.position(), stepYaw, dist);

        // Chosen on the first step only; the cave lookup runs only after a successful 50% roll, so
        // an unlucky roll or a missing cave fixes beside steps for the run.
        if (beneath == null) {
            // Una volta sola: sotterraneo solo se qui c'è davvero una grotta sotto (e 50%).
            beneath = ctx.random().nextDouble() < BENEATH_CHANCE && caveFloorBeneath(level, stepPos) != null;
        }
        // Even with beneath chosen, each step looks for a cave again at its own spot and walks
        // beside the player when none is found.
        Vec3 beneathPos = beneath ? caveFloorBeneath(level, stepPos) : null;
        if (beneathPos != null) {
            // I passi sotto di te attraversano la roccia, quindi con un volume più forte.
            ClientboundSoundPacket beneathPacket = createStepSoundPacket(level, beneathPos, ctx.random(), BENEATH_STEP_VOLUME_MULTIPLIER);
            // If the cave floor's material gives no packet, control falls through to the beside
            // path below.
            if (beneathPacket != null) {
                stepsPlayed++;
                if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null) {
                    DebugLog.sound(player, beneathPacket);
                    if (deliverAudibly(serverPlayer, beneathPacket)) {
                        stepsHeard++;
                    }
                }
                return;
            }
            // niente suono valido sotto: si passeggia come sempre accanto a te
        }

        // Beside steps try the step spot's own material first and only then the block under the
        // player, counting that case in fallbackSteps.
        ClientboundSoundPacket packet = createStepSoundPacket(level, stepPos, ctx.random(), STEP_VOLUME_MULTIPLIER);
        if (packet == null) {
            packet = createPlayerSurfaceStepPacket(level, stepPos, BlockPos.containing(player.position()),
                    ctx.random(), STEP_VOLUME_MULTIPLIER);
            if (packet != null) {
                fallbackSteps++;
            }
        }
        if (packet == null) {
            // Nessun materiale trovato: il passo non viene suonato né contato.
            return;
        }

        // Counted even when the player has no connection, so the run can complete without sending
        // anything.
        stepsPlayed++;

        if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null) {
            DebugLog.sound(player, packet);
            if (deliverAudibly(serverPlayer, packet)) {
                stepsHeard++;
            }
        }
    }

    /**
     * Compares played steps, not heard ones, so a run can finish without being confirmed.
     */
    @Override
    protected boolean isComplete(EventContext ctx) {
        return stepsPlayed >= stepsTarget;
    }

    /**
     * Only a confirmed run, one with at least three heard steps, adds one progression point under
     * this event's id.
     */
    @Override
    protected void onComplete(EventContext ctx) {
        if (confirmed) {
            ctx.persistentState().addProgression(1, EVENT_ID);
        }
    }

    /**
     * Se i passi non sono stati sentiti abbastanza, l'evento riprova con il cooldown di ritentativo.
     */
    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(confirmed);
    }

    /**
     * Removing the instance stops isActiveIn reporting this dimension; clearing the target makes
     * the next onStart pick a new random player.
     */
    @Override
    protected void onCleanup(EventContext ctx) {
        ACTIVE_EVENTS.remove(this);
        dimensionKey = null;
        targetPlayerUuid = null;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @VisibleForTesting
    public void setConfirmedForTesting(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public int getStepsPlayed() {
        return stepsPlayed;
    }

    /**
     * Counts only beside steps that took their material from under the player.
     */
    public int getFallbackSteps() {
        return fallbackSteps;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    @VisibleForTesting
    public void setTargetPlayerForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }
}
