/*
 * Picks and performs one small, unobserved change near a player's confirmed home, then watches for
 * the player to notice it. After acceptTrigger stores the triggering cause, canStart checks the
 * player, home, dimension and absence through the BaseTracker singleton. It then scans a box
 * around the home for closed doors, containers and torches, and randomly fixes a variant and
 * target into instance fields, recording a refusal reason on each failure. onStart re-checks the
 * chosen target and applies the change, cancelling if it no longer fits. onTick sets the confirmed
 * flag once the player stands close and looks at the target, and that flag drives completion,
 * progression and the cooldown override.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.trigger.TriggerAware;
import dev.cysario.notanemptyworld.uef.trigger.TriggerCause;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Evento "Tu casa no está vacía".
 *
 * <p>Se intenta para un jugador con base confirmado que lleva ausente
 * {@code >= 10 min} y modifica el mundo alrededor de su casa, fuera de
 * la vista del jugador:
 *
 * <ul>
 *   <li>Variante A: abre una puerta cerrada cercana.</li>
 *   <li>Variante B: mueve un stack de un contenedor cercano a un slot
 *       vacío del mismo contenedor.</li>
 *   <li>Variante C: quita una antorcha colocada cerca y añade una
 *       antorcha a un contenedor cercano.</li>
 * </ul>
 *
 * <p>Categoría {@link EventCategory#CONCURRENT CONCURRENT}.
 *
 * <p><b>Visibilidad / confirmación:</b> la pista se considera
 * "confirmada" si el jugador está a &lt;= {@link #CONFIRM_DISTANCE
 * CONFIRM_DISTANCE} bloques del objetivo y mira hacia él con un ángulo
 * &lt;= {@link #CONFIRM_ANGLE CONFIRM_ANGLE}°. Usa la misma primitiva
 * {@link WatcherSightingEvent#isLookingAt(Vec3, Vec3, Vec3, double)}.
 * Solo una pista confirmada suma progresión.
 */
public class HomeDisturbedEvent extends WorldEvent implements TriggerAware {

    /**
     * Namespaced identifier used for the default config and as the key passed with each
     * progression increment in onComplete.
     */
    public static final ResourceLocation EVENT_ID =
        ResourceLocation.fromNamespaceAndPath("notanemptyworld", "home_disturbed");

    /**
     * Ticks mínimos de ausencia previa para que la pista sea válida
     * (≈ 10 minutos).
     */
    public static final long MIN_ABSENCE_TICKS = 12_000L;

    /** Radio en bloques alrededor del confirmed_home donde se buscan objetivos. */
    public static final int SEARCH_RADIUS = 12;

    /** Altura vertical del escaneo (arriba/abajo del confirmed_home). */
    public static final int SEARCH_HEIGHT = 4;

    /** Distancia máxima en bloques al objetivo para confirmar la pista. */
    public static final double CONFIRM_DISTANCE = 4.0D;

    /** Ángulo máximo entre la mirada del jugador y el bloque objetivo para confirmar. */
    public static final double CONFIRM_ANGLE = 20.0D;

    /** Tipo de micro-cambio que se ejecuta. */
    public enum Variant { DOOR, CHEST_SHUFFLE, TORCH_TO_CHEST }

    /** Razón por la que {@link #canStart} falló, para diagnóstico. */
    public enum HomeDisturbedRefusalReason {
        /**
         * Default state, meaning no refusal has been recorded, so getCanStartFailureReason defers
         * to the base class text.
         */
        NONE,
        NULL_CONTEXT,
        NO_CAUSE,
        INVALID_PLAYER,
        NO_CONFIRMED_HOME,
        WRONG_HOME_DIMENSION,
        ABSENCE_TOO_SHORT,
        NO_TARGET
    }

    /**
     * Trigger that names the player; set by acceptTrigger and read by canStart, onTick, homePlayer
     * and findAnyQualifyingContainer, so canStart refuses with NO_CAUSE until it is set.
     */
    private TriggerCause cause;
    /**
     * Chosen by canStart only after at least one variant had a target; onStart does nothing while
     * this or targetPos is null.
     */
    private Variant variant;
    private BlockPos targetPos;
    /**
     * Set and read only for TORCH_TO_CHEST; onStart falls back to a fresh scan if the stored
     * container no longer accepts a torch.
     */
    private BlockPos containerPos;
    /**
     * Block centre of targetPos, cached so onTick can measure distance and view angle; a null
     * value makes onTick return early.
     */
    private Vec3 targetCenter;
    /**
     * Starts false and is set true only by onTick or the test setter; once true, onTick stops
     * checking.
     */
    private boolean confirmed = false;
    /**
     * Written on each failed canStart and reset to NONE by acceptTrigger, so it describes the
     * latest refusal since the last trigger.
     */
    private HomeDisturbedRefusalReason refusalReason = HomeDisturbedRefusalReason.NONE;

    public HomeDisturbedEvent(EventConfig config) {
        super(config);
    }

    /**
     * Configuración por defecto del evento.
     */
    public static EventConfig createDefaultConfig() {
        // Builds a new config on each call, tied to EVENT_ID and the CONCURRENT category.
        return new EventConfig(
            EVENT_ID,
            0,
            EventCategory.CONCURRENT,
            48_000,
            2_400,
            2_400,
            Optional.of(Level.OVERWORLD),
            1,
            6L,
            List.of()
        );
    }

    @Override
    public void acceptTrigger(TriggerCause cause) {
        // A new trigger clears any refusal reason left from an earlier attempt.
        this.cause = cause;
        this.refusalReason = HomeDisturbedRefusalReason.NONE;
    }

    public HomeDisturbedRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @VisibleForTesting
    public void setRefusalReasonForTesting(HomeDisturbedRefusalReason reason) {
        this.refusalReason = reason;
    }

    @Override
    public String getCanStartFailureReason() {
        // Translates the last recorded refusal into a message; the ABSENCE_TOO_SHORT text matches
        // MIN_ABSENCE_TICKS, 12,000 ticks, which at the standard 20 ticks per second is 600
        // seconds, or 10 minutes.
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level is null";
            case NO_CAUSE -> "no trigger cause found";
            case INVALID_PLAYER -> "player is invalid";
            case NO_CONFIRMED_HOME -> "no confirmed home";
            case WRONG_HOME_DIMENSION -> "home is in a different dimension";
            case ABSENCE_TOO_SHORT -> "absence is below 12000 ticks";
            case NO_TARGET -> "no eligible targets found";
        };
    }

    /**
     * Only chests, trapped chests and barrels count as containers; other storage blocks are
     * ignored by every scan.
     */
    private static boolean isContainerBlock(BlockState state) {
        return state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.BARREL);
    }

    /**
     * Both the standing and the wall torch blocks qualify, so torches on walls can be targets as
     * well.
     */
    private static boolean isTorchBlock(BlockState state) {
        return state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH);
    }

    /**
     * True as soon as any slot is empty or holds a torch stack below its max size, meaning one
     * more torch fits; a null or non-Container block entity fails the instanceof and yields false.
     * Example: a chest with every slot occupied and no torch stack under 64 returns false.
     */
    private static boolean isContainerQualifyingForTorch(BlockEntity be) {
        if (be instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.isEmpty()) {
                    return true;
                }
                if (stack.is(Items.TORCH) && stack.getCount() < stack.getMaxStackSize()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs at least one empty and one occupied slot so a stack has somewhere to move, and stops
     * scanning as soon as both are seen. An all-empty or all-full container returns false, as does
     * a null or non-Container block entity.
     */
    private static boolean isContainerQualifyingForShuffle(BlockEntity be) {
        if (be instanceof Container container) {
            boolean hasNonEmpty = false;
            boolean hasEmpty = false;
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (container.getItem(i).isEmpty()) {
                    hasEmpty = true;
                } else {
                    hasNonEmpty = true;
                }
                if (hasNonEmpty && hasEmpty) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // Each check below records its own refusal reason before returning false, so the first
        // failing condition is the one reported.
        if (ctx == null || ctx.level() == null) {
            refusalReason = HomeDisturbedRefusalReason.NULL_CONTEXT;
            return false;
        }
        if (cause == null) {
            refusalReason = HomeDisturbedRefusalReason.NO_CAUSE;
            return false;
        }

        ServerPlayer player = cause.player();
        if (!EventPlayers.isValid(player)) {
            refusalReason = HomeDisturbedRefusalReason.INVALID_PLAYER;
            return false;
        }

        ServerLevel level = ctx.level();
        BaseTracker tracker = BaseTracker.getInstance();
        // Home position and dimension come from the BaseTracker singleton keyed by player UUID;
        // both must be known before the scan.
        Optional<BlockPos> homeOpt = tracker.getConfirmedHome(player.getUUID());
        if (homeOpt.isEmpty()) {
            refusalReason = HomeDisturbedRefusalReason.NO_CONFIRMED_HOME;
            return false;
        }

        String homeDim = tracker.getHomeDimension(player.getUUID());
        // The stored dimension string is compared with the level's dimension id in string form, so
        // a home recorded in another dimension, or with no dimension, is refused rather than
        // scanned in the wrong level.
        if (homeDim == null || !homeDim.equals(level.dimension().location().toString())) {
            refusalReason = HomeDisturbedRefusalReason.WRONG_HOME_DIMENSION;
            return false;
        }

        // The last absence duration in ticks must reach MIN_ABSENCE_TICKS; for example 11,999 is
        // refused and 12,000 passes.
        long absence = tracker.getLastAbsenceTicks(player.getUUID());
        if (absence < MIN_ABSENCE_TICKS) {
            refusalReason = HomeDisturbedRefusalReason.ABSENCE_TOO_SHORT;
            return false;
        }

        EventDirectorSavedData savedData = ctx.persistentState();
        // The door variant is allowed when there is no saved data, when progression is below 9, or
        // once the behind-you flag is set; otherwise doors are skipped during the scan but the
        // other variants still apply.
        boolean doorEligible = savedData == null
            || savedData.getProgression() < 9
            || savedData.isBehindYouFired();

        // Construimos los target pools.
        BlockPos homePos = homeOpt.get();
        // Four pools are filled by one pass: doors, shuffle containers and torches hidden from the
        // player, plus every container that can take a torch.
        List<BlockPos> doorTargets = new ArrayList<>();
        List<BlockPos> chestShuffleTargets = new ArrayList<>();
        List<BlockPos> potentialTorchTargets = new ArrayList<>();
        List<BlockPos> qualifyingContainersForTorch = new ArrayList<>();
        // betweenClosed includes both corners, so the box spans 25 × 9 × 25 = 5,625 positions
        // centred on the home.
        BlockPos minPos = homePos.offset(-SEARCH_RADIUS, -SEARCH_HEIGHT, -SEARCH_RADIUS);
        BlockPos maxPos = homePos.offset(SEARCH_RADIUS, SEARCH_HEIGHT, SEARCH_RADIUS);

        // betweenClosed reuses a mutable position while iterating, which is why each kept position
        // is stored via immutable().
        for (BlockPos pos : BlockPos.betweenClosed(minPos, maxPos)) {
            // Positions in unloaded chunks are skipped so the scan reads only loaded chunks.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // The branches are exclusive: a block is treated as a container, a torch or a door,
            // checked in that order.
            if (isContainerBlock(state)) {
                BlockEntity be = level.getBlockEntity(pos);
                // Containers that can receive a torch are kept whether or not the player can see
                // them, while shuffle candidates must be out of view.
                if (isContainerQualifyingForTorch(be)) {
                    qualifyingContainersForTorch.add(pos.immutable());
                }
                if (isContainerQualifyingForShuffle(be) && !LineOfSight.inView(level, player, pos)) {
                    chestShuffleTargets.add(pos.immutable());
                }
            } else if (isTorchBlock(state)) {
                if (!LineOfSight.inView(level, player, pos)) {
                    potentialTorchTargets.add(pos.immutable());
                }
            } else if (doorEligible && state.getBlock() instanceof DoorBlock doorBlock) {
                // Only the lower half of a closed door that opens by hand is kept, so hand-locked
                // doors and upper halves never become targets and each door is counted once.
                if (doorBlock.type().canOpenByHand()
                    && state.hasProperty(DoorBlock.HALF)
                    && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    && state.hasProperty(DoorBlock.OPEN)
                    && !state.getValue(DoorBlock.OPEN)) {
                    if (!LineOfSight.inView(level, player, pos)) {
                        doorTargets.add(pos.immutable());
                    }
                }
            }
        }
        // Torches are offered only if some container can accept a torch; otherwise the pool is
        // replaced by an empty list so TORCH_TO_CHEST is never chosen without a destination.
        List<BlockPos> torchTargets = qualifyingContainersForTorch.isEmpty()
            ? List.of()
            : potentialTorchTargets;

        // Recoger variantes que tienen target.
        List<Variant> availableVariants = new ArrayList<>();
        // Variants are added only when their pool is non-empty, so the random picks below never
        // index an empty list.
        if (!doorTargets.isEmpty()) {
            availableVariants.add(Variant.DOOR);
        }
        if (!chestShuffleTargets.isEmpty()) {
            availableVariants.add(Variant.CHEST_SHUFFLE);
        }
        if (!torchTargets.isEmpty()) {
            availableVariants.add(Variant.TORCH_TO_CHEST);
        }

        if (availableVariants.isEmpty()) {
            refusalReason = HomeDisturbedRefusalReason.NO_TARGET;
            return false;
        }

        // Elegir variante y target aleatoriamente.
        this.variant = availableVariants.get(ctx.random().nextInt(availableVariants.size()));
        // The variant is drawn uniformly from the available ones, then the target uniformly within
        // its pool; with doors and torches available, each variant has a one in two chance. For
        // TORCH_TO_CHEST the container is drawn independently of the torch.
        switch (variant) {
            case DOOR -> targetPos = doorTargets.get(ctx.random().nextInt(doorTargets.size()));
            case CHEST_SHUFFLE -> targetPos = chestShuffleTargets.get(ctx.random().nextInt(chestShuffleTargets.size()));
            case TORCH_TO_CHEST -> {
                targetPos = torchTargets.get(ctx.random().nextInt(torchTargets.size()));
                containerPos = qualifyingContainersForTorch.get(ctx.random().nextInt(qualifyingContainersForTorch.size()));
            }
        }
        this.targetCenter = Vec3.atCenterOf(targetPos);

        return true;
    }

    @Override
    protected void onStart(EventContext ctx) {
        // Does nothing unless canStart has chosen a variant and target; each case re-reads the
        // world and calls cancel when the target no longer matches, since blocks may have changed
        // after the scan.
        if (ctx == null || ctx.level() == null || targetPos == null || variant == null) {
            return;
        }
        ServerLevel level = ctx.level();
        switch (variant) {
            case DOOR -> {
                BlockState state = level.getBlockState(targetPos);
                // Same door test as the scan; an opened, replaced or broken door cancels the
                // event.
                if (!(state.getBlock() instanceof DoorBlock doorBlock)
                    || !doorBlock.type().canOpenByHand()
                    || !state.hasProperty(DoorBlock.HALF)
                    || state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER
                    || !state.hasProperty(DoorBlock.OPEN)
                    || state.getValue(DoorBlock.OPEN)) {
                    cancel(ctx);
                    return;
                }
                // OPEN is set only when world changes are allowed; otherwise the event carries on
                // with the door unchanged and onTick can still confirm it.
                if (ServerConfig.allowWorldChanges()) {
                    // Flag 10 combines the client-update and immediate flags without neighbour
                    // updates, so the upper half is not updated through the lower one and is set
                    // separately below.
                    level.setBlock(targetPos, state.setValue(DoorBlock.OPEN, true), 10);
                    DebugLog.worldChange(level, homePlayer(), "open home door", targetPos, "allow_world_changes=" + ServerConfig.allowWorldChanges());
                    BlockPos upperPos = targetPos.above();
                    BlockState upperState = level.getBlockState(upperPos);
                    // The upper half is opened only if it is still a door's upper half with an
                    // OPEN property.
                    if (upperState.getBlock() instanceof DoorBlock
                        && upperState.hasProperty(DoorBlock.HALF)
                        && upperState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                        && upperState.hasProperty(DoorBlock.OPEN)) {
                        level.setBlock(upperPos, upperState.setValue(DoorBlock.OPEN, true), 10);
                        DebugLog.worldChange(level, homePlayer(), "open home door", upperPos, "allow_world_changes=" + ServerConfig.allowWorldChanges());
                    }
                }
            }
            case CHEST_SHUFFLE -> {
                // The container is re-validated; if it became all-empty or all-full after
                // canStart, the event is cancelled.
                BlockEntity be = level.getBlockEntity(targetPos);
                if (!isContainerQualifyingForShuffle(be)) {
                    cancel(ctx);
                    return;
                }
                Container container = (Container) be;
                List<Integer> nonEmpty = new ArrayList<>();
                List<Integer> empty = new ArrayList<>();
                // Slot indexes are split into occupied and empty lists; for example a 27-slot
                // chest with items in slots 0 and 5 gives two sources and 25 destinations.
                for (int i = 0; i < container.getContainerSize(); i++) {
                    if (container.getItem(i).isEmpty()) {
                        empty.add(i);
                    } else {
                        nonEmpty.add(i);
                    }
                }
                if (nonEmpty.isEmpty() || empty.isEmpty()) {
                    cancel(ctx);
                    return;
                }
                // Source and destination slots are chosen uniformly at random; unlike the door,
                // this move does not consult ServerConfig.allowWorldChanges.
                int from = nonEmpty.get(ctx.random().nextInt(nonEmpty.size()));
                int to = empty.get(ctx.random().nextInt(empty.size()));
                // The stack is copied before the source is cleared, so the destination holds its
                // own instance; for example a stack moving from slot 5 to slot 12 leaves slot 5
                // empty.
                ItemStack movingStack = container.getItem(from).copy();
                container.setItem(from, ItemStack.EMPTY);
                container.setItem(to, movingStack);
                // setChanged marks the block entity as modified so the moved stack is saved.
                container.setChanged();
            }
            case TORCH_TO_CHEST -> {
                // The torch must still be there; if it is gone, the event cancels before any
                // container is touched.
                BlockState torchState = level.getBlockState(targetPos);
                if (!isTorchBlock(torchState)) {
                    cancel(ctx);
                    return;
                }
                BlockPos cPos = containerPos;
                // The container chosen in canStart is used if it still accepts a torch; otherwise
                // the first qualifying container from a fresh scan is used, and finding none
                // cancels the event.
                BlockEntity be = cPos != null ? level.getBlockEntity(cPos) : null;
                if (!isContainerQualifyingForTorch(be)) {
                    cPos = findAnyQualifyingContainer(level);
                    if (cPos == null) {
                        cancel(ctx);
                        return;
                    }
                    be = level.getBlockEntity(cPos);
                }
                // The cast holds because be passed isContainerQualifyingForTorch, either directly
                // or through findAnyQualifyingContainer.
                Container container = (Container) be;
                boolean inserted = false;
                // A partial torch stack is topped up first, growing it in place by one; only if
                // none exists does the first empty slot get a new single torch. Example: slots
                // holding 64 torches, 10 torches and nothing turn the 10 into 11.
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.getItem(i);
                    if (stack.is(Items.TORCH) && stack.getCount() < stack.getMaxStackSize()) {
                        stack.grow(1);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    for (int i = 0; i < container.getContainerSize(); i++) {
                        ItemStack stack = container.getItem(i);
                        if (stack.isEmpty()) {
                            container.setItem(i, new ItemStack(Items.TORCH, 1));
                            inserted = true;
                            break;
                        }
                    }
                }
                // Neither pass found room, so the event cancels with the torch left in place.
                if (!inserted) {
                    cancel(ctx);
                    return;
                }
                container.setChanged();
                // The torch block is removed only when world changes are allowed, while the
                // container receives its torch in either case; flag 3 sends neighbour and client
                // updates.
                if (ServerConfig.allowWorldChanges()) {
                    level.setBlock(targetPos, Blocks.AIR.defaultBlockState(), 3);
                    DebugLog.worldChange(level, homePlayer(), "remove home chest", targetPos, "allow_world_changes=" + ServerConfig.allowWorldChanges());
                }
            }
        }
        // Refrescar targetCenter tras el cambio (la posición sigue siendo la misma).
        this.targetCenter = Vec3.atCenterOf(targetPos);
    }

    /**
     * Player from the trigger, or null, used only as the subject of the debug world-change logs.
     */
    private net.minecraft.server.level.ServerPlayer homePlayer() {
        return cause != null ? cause.player() : null;
    }

    /**
     * Fallback for TORCH_TO_CHEST that repeats the canStart search box and returns the first
     * container in scan order that can take a torch, with no line-of-sight check, or null if there
     * is no cause, no confirmed home or no match.
     */
    private BlockPos findAnyQualifyingContainer(ServerLevel level) {
        if (cause == null) {
            return null;
        }
        BaseTracker tracker = BaseTracker.getInstance();
        Optional<BlockPos> homeOpt = tracker.getConfirmedHome(cause.player().getUUID());
        if (homeOpt.isEmpty()) {
            return null;
        }
        BlockPos homePos = homeOpt.get();
        BlockPos minPos = homePos.offset(-SEARCH_RADIUS, -SEARCH_HEIGHT, -SEARCH_RADIUS);
        BlockPos maxPos = homePos.offset(SEARCH_RADIUS, SEARCH_HEIGHT, SEARCH_RADIUS);
        for (BlockPos pos : BlockPos.betweenClosed(minPos, maxPos)) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (isContainerBlock(state)) {
                BlockEntity be = level.getBlockEntity(pos);
                if (isContainerQualifyingForTorch(be)) {
                    return pos.immutable();
                }
            }
        }
        return null;
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Once confirmed, or without a target, nothing more is checked on later ticks.
        if (confirmed || ctx == null || ctx.level() == null || targetCenter == null) {
            return;
        }
        ServerPlayer player = cause != null ? cause.player() : null;
        // A removed or dead player object is swapped for the level's current ServerPlayer with the
        // same UUID, as after a respawn replaces the entity; if none is found the old reference is
        // kept.
        if (player == null || player.isRemoved() || !player.isAlive()) {
            // Re-resolver player desde el level si el reference está stale.
            if (cause != null && ctx.level().getPlayerByUUID(cause.player().getUUID()) instanceof ServerPlayer sp) {
                player = sp;
            }
        }
        if (player == null) {
            return;
        }
        // Distancia squared al centro del bloque objetivo.
        if (player.distanceToSqr(targetCenter) <= CONFIRM_DISTANCE * CONFIRM_DISTANCE) {
            // Reached only within CONFIRM_DISTANCE: the squared distance is compared with 4² = 16
            // to avoid a square root, so at 3 blocks 9 ≤ 16 passes and at 5 blocks 25 fails.
            Vec3 view = player.getViewVector(1.0F);
            Vec3 eye = player.getEyePosition();
            // The view vector at partial tick 1.0 from the eye position must point within
            // CONFIRM_ANGLE, 20 degrees, of the target centre for the sighting to count.
            if (WatcherSightingEvent.isLookingAt(view, eye, targetCenter, CONFIRM_ANGLE)) {
                this.confirmed = true;
            }
        }
    }

    /**
     * Stays false until onTick records a sighting, so the event completes only through
     * confirmation.
     */
    @Override
    protected boolean isComplete(EventContext ctx) {
        // Confirmación es el criterio de éxito para el conteo de progresión.
        return confirmed;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Solo sumamos progresión si el jugador confirmó la pista.
        if (confirmed && ctx != null && ctx.persistentState() != null) {
            // Adds one point, keyed by EVENT_ID, only when the sighting was confirmed and saved
            // data is available.
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The confirmation flag goes to the base helper retryCooldownIfUnconfirmed, which decides
        // the cooldown override.
        return retryCooldownIfUnconfirmed(confirmed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // No se revierte nada: el target se queda como pista sin resolver.
    }

    public TriggerCause getCause() {
        return cause;
    }

    public Variant getVariant() {
        return variant;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    @VisibleForTesting
    public void setTargetPosForTesting(BlockPos pos) {
        // Keeps targetCenter in step with targetPos; null clears both, which makes onTick return
        // early.
        this.targetPos = pos;
        this.targetCenter = pos != null ? Vec3.atCenterOf(pos) : null;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @VisibleForTesting
    public void setConfirmedForTesting(boolean confirmed) {
        this.confirmed = confirmed;
    }

    @VisibleForTesting
    public void forceCompleteForTesting(EventContext ctx) {
        // Calls onComplete directly, bypassing isComplete, so progression is added only if
        // confirmed was set beforehand.
        onComplete(ctx);
    }
}
