package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.config.ServerConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * REORDERED (concurrent): a few pairs of different stacks trade places.
 *
 * Two flavors:
 *  - {@link Variant#INVENTORY}: swap 2-3 pairs of main-inventory stacks, never
 *    two matching stacks.
 *  - {@link Variant#CHEST}: only with world changes and base tracking on, swap
 *    2-3 pairs of different stacks directly in a chest, trapped chest or barrel
 *    near the player's confirmed home.
 *
 * Both variants: no item is created, dropped, duplicated, or deleted — stacks
 * only trade places. The event is confirmed when the player next looks at the
 * swapped stacks and they are still in place.
 */
public class ReorderedEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "reordered");

    /** Main inventory slot range (hotbar excluded). */
    public static final int MIN_MAIN_SLOT = 9;
    public static final int MAX_MAIN_SLOT = 35;
    public static final int MIN_PAIRS = 2;
    public static final int MAX_PAIRS = 3;

    /** Chance to attempt the base-chest variant instead of the inventory swap. */
    public static final float CHEST_BRANCH_CHANCE = 0.5F;
    /** Horizontal distance from a known base searched for a container for the chest variant. */
    public static final int BASE_SEARCH_RADIUS = 8;
    public static final int BASE_SEARCH_HEIGHT = 4;

    public enum Variant {
        /** Swap pairs of main-inventory stacks, no world change. */
        INVENTORY,
        /** Swap pairs of slots in a container near a known base. */
        CHEST
    }

    /** Why {@link #canStart} most recently refused. */
    public enum ReorderedRefusalReason {
        /** No event-specific refusal recorded. */
        NONE,
        /** Level or context was null. */
        NULL_CONTEXT,
        /** No player, or the target player is missing or invalid. */
        INVALID_PLAYER,
        /** The player is in a menu moment. */
        MENU_OPEN,
        /** No inventory plan of at least two different-stack pairs. */
        NO_SLOTS
    }

    /** A single moved stack recorded at start, for the confirm pass. */
    public record MovedStack(int slot, ItemStack stack) {
    }

    @FunctionalInterface
    private interface SlotSetter {
        void set(int slot, ItemStack stack);
    }

    private UUID targetPlayerUuid;
    private ResourceKey<Level> dimensionKey;

    private Variant variant = Variant.INVENTORY;
    private BlockPos chestPos; // CHEST variant only
    private Container chestContainer; // CHEST variant only (block entity)
    /** Planned swaps for the active variant (inventory slots or container slots). */
    private int[][] pairs = new int[0][];
    private final List<MovedStack> movedStacks = new ArrayList<>();

    private boolean confirmed = false;
    private boolean finished = false;
    private ReorderedRefusalReason refusalReason = ReorderedRefusalReason.NONE;

    public ReorderedEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                3,
                EventCategory.CONCURRENT,
                24000,
                2400,
                12000,
                Optional.of(Level.OVERWORLD),
                1,
                5L,
                List.of()
        );
    }

    /** Main inventory slot range predicate (pure). */
    public static boolean isMainInventorySlot(int slot) {
        // Slots 9 to 35 inclusive are the 27 main-inventory slots; 0 to 8 are the hotbar and are
        // never swapped.
        return slot >= MIN_MAIN_SLOT && slot <= MAX_MAIN_SLOT;
    }

    // =================================================================
    // Pure planning helpers
    // =================================================================

    /**
     * Plans up to {@code maxPairs} disjoint swaps among {@code slots}, never
     * pairing two stacks that match ({@link ItemStack#matches full stack
     * compatibility — item + count + components}). Returns {@code int[k][2]}
     * slot pairs (2 ≤ k ≤ maxPairs), or an EMPTY array when fewer than 2
     * valid pairs exist.
     *
     * <p>Deterministic for a given random state. Greedy: shuffle, then for each
     * slot pair it with the first unpaired slot holding a different stack.
     */
    public static int[][] planDifferentPairs(List<Integer> slots, IntFunction<ItemStack> stackAt, int maxPairs, RandomSource random) {
        // At least MIN_PAIRS * 2 = 4 slots are needed before two disjoint pairs are even possible.
        // Fewer slots, or any null argument, give the empty plan.
        if (slots == null || stackAt == null || random == null || slots.size() < MIN_PAIRS * 2) {
            return new int[0][];
        }
        List<Integer> shuffled = new ArrayList<>(slots);
        Util.shuffle(shuffled, random);

        List<Integer> unpaired = new ArrayList<>();
        List<int[]> pairs = new ArrayList<>();
        for (int slot : shuffled) {
            // The maxPairs cap is checked before each slot, so once it is reached the remaining
            // shuffled slots are never looked at.
            if (pairs.size() >= maxPairs) {
                break;
            }
            ItemStack stack = stackAt.apply(slot);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            int partner = -1;
            for (int i = 0; i < unpaired.size(); i++) {
                ItemStack other = stackAt.apply(unpaired.get(i));
                // Empty stacks never pair, and ItemStack.matches compares item, count and
                // components. Two stacks of the same item with different counts can therefore
                // still be paired.
                if (other != null && !other.isEmpty() && !ItemStack.matches(stack, other)) {
                    partner = i;
                    break;
                }
            }
            if (partner >= 0) {
                // The earlier unpaired slot goes first in the pair. Removing it keeps the swaps
                // disjoint, so no slot is moved twice.
                pairs.add(new int[] { unpaired.remove(partner), slot });
            } else {
                unpaired.add(slot);
            }
        }

        // A single pair is not enough for this event, so a plan with one pair is returned as
        // empty.
        if (pairs.size() < MIN_PAIRS) {
            return new int[0][];
        }
        return pairs.toArray(new int[0][]);
    }

    /**
     * Upper bound on the number of different-stack pairs among {@code slots},
     * used to check a container's feasibility before committing to it. The
     * greedy {@link #planDifferentPairs} can yield fewer.
     */
    public static int maxDifferentPairs(List<Integer> slots, IntFunction<ItemStack> stackAt) {
        if (slots == null || stackAt == null || slots.isEmpty()) {
            return 0;
        }
        List<ItemStack> kinds = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (int slot : slots) {
            ItemStack stack = stackAt.apply(slot);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            int found = -1;
            for (int i = 0; i < kinds.size(); i++) {
                if (ItemStack.matches(kinds.get(i), stack)) { // stack equality, not stack identity
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                kinds.add(stack);
                counts.add(1);
            } else {
                counts.set(found, counts.get(found) + 1);
            }
        }
        int total = 0;
        int largest = 0;
        for (int count : counts) {
            total += count;
            largest = Math.max(largest, count);
        }
        // A different-stack pairing can use at most half of all stacks, and every pair needs at
        // least one stack outside the most common kind. Example: 5 stacks of kind A and 2 of kind
        // B give total 7 and largest 5, so min(3, 2) = 2 pairs.
        return Math.min(total / 2, total - largest);
    }

    /** Applies each pair as a two-stack swap through {@code set}/{@code get}. */
    private static void applyPairs(IntFunction<ItemStack> get, SlotSetter set, int[][] pairs) {
        for (int[] pair : pairs) {
            ItemStack a = get.apply(pair[0]);
            ItemStack b = get.apply(pair[1]);
            // Both stacks are read before either slot is written, so the swap loses nothing. The
            // pairs are disjoint, which means each pair only sees the original contents of its own
            // slots.
            set.set(pair[0], b);
            set.set(pair[1], a);
        }
    }

    /**
     * True only if there are at least two pairs and every pair still holds two
     * present, DIFFERENT stacks.
     */
    private static boolean pairsStillValid(IntFunction<ItemStack> get, int[][] pairs) {
        if (pairs.length < MIN_PAIRS) {
            return false;
        }
        for (int[] pair : pairs) {
            ItemStack a = get.apply(pair[0]);
            ItemStack b = get.apply(pair[1]);
            // This reads the slots live, so the check fails if anything emptied a slot or made the
            // two stacks equal since planning. That keeps the swap from becoming a visible no-op.
            if (a.isEmpty() || b.isEmpty() || ItemStack.matches(a, b)) {
                return false;
            }
        }
        return true;
    }

    // =================================================================
    // Targeting
    // =================================================================

    private static boolean isContainerBlock(BlockState state) {
        return state != null && (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.BARREL));
    }

    private static Container asContainer(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof Container container ? container : null;
    }

    /** Plans 2-3 swaps among non-empty main-inventory slots, or an empty array. */
    public static int[][] planForInventory(Inventory inventory, RandomSource random) {
        List<Integer> nonEmpty = new ArrayList<>();
        for (int slot = MIN_MAIN_SLOT; slot <= MAX_MAIN_SLOT; slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                nonEmpty.add(slot);
            }
        }
        // This picks MIN_PAIRS + nextInt(2), which is 2 or 3 pairs. The planner may still return 2
        // when it cannot reach 3.
        int pairCount = MIN_PAIRS + random.nextInt(MAX_PAIRS - MIN_PAIRS + 1);
        return planDifferentPairs(nonEmpty, inventory::getItem, pairCount, random);
    }

    /** Plans 2-3 swaps among non-empty container slots, or an empty array. */
    public static int[][] planForContainer(Container container, RandomSource random) {
        List<Integer> nonEmpty = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) {
                nonEmpty.add(slot);
            }
        }
        // Same 2-or-3 pair draw as the inventory plan.
        int pairCount = MIN_PAIRS + random.nextInt(MAX_PAIRS - MIN_PAIRS + 1);
        return planDifferentPairs(nonEmpty, container::getItem, pairCount, random);
    }

    /**
     * Picks a random chest, trapped chest or barrel in loaded chunks within the
     * search box around {@code home} that could host at least two different-stack
     * pairs (checked via {@link #maxDifferentPairs}). Returns null when none.
     */
    private static BlockPos findBaseContainer(ServerLevel level, BlockPos home, RandomSource random) {
        BlockPos min = home.offset(-BASE_SEARCH_RADIUS, -BASE_SEARCH_HEIGHT, -BASE_SEARCH_RADIUS);
        BlockPos max = home.offset(BASE_SEARCH_RADIUS, BASE_SEARCH_HEIGHT, BASE_SEARCH_RADIUS);
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Chunks that are not loaded are skipped, so the scan never forces a chunk to load.
            // The box is 17 x 9 x 17 = 2601 positions.
            if (!level.hasChunkAt(pos) || !isContainerBlock(level.getBlockState(pos))) {
                continue;
            }
            Container container = asContainer(level, pos);
            // A container with fewer than MIN_PAIRS slots cannot hold two different-stack pairs,
            // so it is skipped.
            if (container == null || container.getContainerSize() < MIN_PAIRS) {
                continue;
            }
            List<Integer> nonEmpty = new ArrayList<>();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (!container.getItem(slot).isEmpty()) {
                    nonEmpty.add(slot);
                }
            }
            // maxDifferentPairs is only an upper bound. A container that passes here can still get
            // an empty greedy plan later, in which case preparePlan falls back to the inventory
            // variant.
            if (maxDifferentPairs(nonEmpty, container::getItem) >= MIN_PAIRS) {
                // The position is made immutable because betweenClosed reuses one mutable BlockPos
                // for every step of the iteration.
                found.add(pos.immutable());
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        return found.get(random.nextInt(found.size()));
    }

    // =================================================================
    // WorldEvent flow
    // =================================================================

    @Override
    public boolean canStart(EventContext context) {
        // A shared guarantee refusal takes priority. The event-specific reason is reset to NONE so
        // that getCanStartFailureReason defers to the superclass message.
        if (EventGuarantees.refusalReason(EVENT_ID) != null) {
            refusalReason = ReorderedRefusalReason.NONE;
            return false;
        }
        if (context == null || context.level() == null) {
            refusalReason = ReorderedRefusalReason.NULL_CONTEXT;
            return false;
        }
        ServerLevel level = context.level();
        // A target that was already pinned (for example by tests, or still set from an earlier
        // pick) is checked on its own, with no random choice among players.
        if (targetPlayerUuid != null) {
            ServerPlayer target = EventPlayers.resolve(level, targetPlayerUuid);
            return preparePlan(target, level, context);
        }
        List<ServerPlayer> online = EventPlayers.of(level, context);
        if (online.isEmpty()) {
            refusalReason = ReorderedRefusalReason.INVALID_PLAYER;
            return false;
        }
        ReorderedRefusalReason lastRefusal = ReorderedRefusalReason.INVALID_PLAYER;
        for (ServerPlayer player : EventPlayers.shuffled(level, context)) {
            if (preparePlan(player, level, context)) {
                return true;
            }
            // Only the refusal from the last player tried is kept and reported.
            lastRefusal = refusalReason;
        }
        refusalReason = lastRefusal;
        return false;
    }

    /** Plans swaps for one target, or sets {@link #refusalReason}. */
    private boolean preparePlan(ServerPlayer target, ServerLevel level, EventContext context) {
        // The plan state is reset first, so a refusal never leaves a stale plan from an earlier
        // candidate behind.
        pairs = new int[0][];
        chestPos = null;
        variant = Variant.INVENTORY;
        if (!EventPlayers.isValid(target)) {
            refusalReason = ReorderedRefusalReason.INVALID_PLAYER;
            return false;
        }
        if (MenuMomentTracker.isMenuMoment(target, context.gameTime())) {
            refusalReason = ReorderedRefusalReason.MENU_OPEN;
            return false;
        }

        // Chest variant first, only behind the config's world-change
        // guard, base tracking and a known base.
        if (ServerConfig.allowWorldChanges()
                && ServerConfig.isBaseTrackingEnabled()
                && context.random().nextFloat() < CHEST_BRANCH_CHANCE) {
            BaseTracker base = BaseTracker.getInstance();
            Optional<BlockPos> home = base.getConfirmedHome(target.getUUID());
            String homeDim = base.getHomeDimension(target.getUUID());
            // The base must be in this level's dimension. The home position is compared against
            // this level's blocks, so a home in another dimension would point at unrelated blocks.
            if (home.isPresent() && homeDim != null && homeDim.equals(level.dimension().location().toString())) {
                BlockPos chest = findBaseContainer(level, home.get(), context.random());
                Container container = chest != null ? asContainer(level, chest) : null;
                int[][] chestPairs = container != null ? planForContainer(container, context.random()) : new int[0][];
                // An empty chest plan falls through to the inventory plan instead of refusing.
                if (chestPairs.length > 0) {
                    variant = Variant.CHEST;
                    chestPos = chest;
                    pairs = chestPairs;
                    targetPlayerUuid = target.getUUID();
                    refusalReason = ReorderedRefusalReason.NONE;
                    return true;
                }
            }
        }

        // Default: inventory variant (also the fallback when no chest found).
        int[][] invPairs = planForInventory(target.getInventory(), context.random());
        if (invPairs.length == 0) {
            refusalReason = ReorderedRefusalReason.NO_SLOTS;
            return false;
        }
        variant = Variant.INVENTORY;
        chestPos = null;
        pairs = invPairs;
        targetPlayerUuid = target.getUUID();
        refusalReason = ReorderedRefusalReason.NONE;
        return true;
    }

    @Override
    protected void onStart(EventContext context) {
        ServerLevel level = context != null ? context.level() : null;
        if (level == null || targetPlayerUuid == null) {
            // With no level or target, the start is cancelled before any stack has moved.
            cancel(context);
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null) {
            cancel(context);
            return;
        }
        dimensionKey = level.dimension();
        confirmed = false;
        finished = false;
        movedStacks.clear();
        chestContainer = null;

        boolean swapped = false;
        // allowWorldChanges is checked again here because the config may have changed between
        // canStart and onStart.
        if (variant == Variant.CHEST && chestPos != null && ServerConfig.allowWorldChanges()) {
            Container container = asContainer(level, chestPos);
            // The container is re-checked because its contents may have changed since planning. If
            // the pairs no longer hold, the event falls back to the inventory swap rather than
            // touching the chest.
            if (container != null && pairsStillValid(container::getItem, pairs)) {
                chestContainer = container;
                // The stored chestContainer is later compared by identity with the open menu's
                // container, so it must be the same block entity object that was swapped.
                applyPairs(container::getItem, container::setItem, pairs);
                recordMovedStacks(container::getItem);
                // setChanged marks the block entity dirty so the swapped contents are saved.
                container.setChanged();
                swapped = true;
                DebugLog.worldChange(level, player, "reorder base chest", chestPos,
                        "allow_world_changes=" + ServerConfig.allowWorldChanges());
                if (DebugLog.isEnabled()) {
                    DebugLog.log(context, "EVENT", "reordered chest swap pairs=" + describePairs(variant, pairs));
                }
            }
        }
        if (!swapped) {
            // Container gone or changed, or the inventory variant: swap in the
            // player's inventory, replanning if the planned pairs no longer hold.
            Inventory inventory = player.getInventory();
            // Chest-variant pairs are container slot indices. They are tested against the
            // inventory here and replaced whenever they do not form two valid different-stack
            // pairs there.
            int[][] replan = pairs;
            if (!pairsStillValid(inventory::getItem, replan)) {
                replan = planForInventory(inventory, context.random());
            }
            variant = Variant.INVENTORY;
            chestPos = null;
            chestContainer = null;
            pairs = replan;
            if (replan.length < MIN_PAIRS) {
                // Finishing with confirmed still false ends the event without progression.
                finished = true; // nothing to swap
                return;
            }
            applyPairs(inventory::getItem, inventory::setItem, replan);
            recordMovedStacks(inventory::getItem);
            player.inventoryMenu.broadcastChanges(); // sync the swap to the client
            if (DebugLog.isEnabled()) {
                DebugLog.log(context, "EVENT", "reordered inventory swap pairs=" + describePairs(variant, replan)
                        + " synced=" + player.inventoryMenu.containerId);
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.log(context, "EVENT", "reordered start variant=" + variant + " pairs=" + describePairs(variant, pairs));
        }
    }

    private void recordMovedStacks(IntFunction<ItemStack> get) {
        for (int[] pair : pairs) {
            // The copies are taken after the swap, so they record what each slot should now hold.
            // The confirm pass compares against these copies.
            movedStacks.add(new MovedStack(pair[0], get.apply(pair[0]).copy()));
            movedStacks.add(new MovedStack(pair[1], get.apply(pair[1]).copy()));
        }
    }

    private boolean movedStacksStillInPlace(IntFunction<ItemStack> get) {
        // An empty record never confirms, so an event that swapped nothing cannot count as
        // progression.
        if (movedStacks.isEmpty()) {
            return false;
        }
        for (MovedStack moved : movedStacks) {
            // A slot that was moved, split or edited after the swap fails the check, so the event
            // goes unconfirmed.
            if (!ItemStack.matches(moved.stack(), get.apply(moved.slot()))) {
                return false;
            }
        }
        return true;
    }

    private static String describePairs(Variant variant, int[][] pairs) {
        StringBuilder out = new StringBuilder();
        for (int[] pair : pairs) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append('(').append(pair[0]).append('-').append(pair[1]).append(')');
        }
        return out.toString();
    }

    @Override
    protected void onTick(EventContext context) {
        ServerLevel level = context != null ? context.level() : null;
        if (level == null || targetPlayerUuid == null) {
            finished = true;
            return;
        }
        ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            finished = true;
            return;
        }
        // The chest variant only resolves when the player opens that exact container, alone or as
        // one half of a double chest. Until then
        // it stays open on this check, along with the player-validity checks above.
        if (variant == Variant.CHEST) {
            // Resolves once the player opens the swapped container.
            if (chestContainer != null && player.containerMenu instanceof ChestMenu menu
                    && (menu.getContainer() == chestContainer
                    || menu.getContainer() instanceof CompoundContainer compound && compound.contains(chestContainer))) {
                confirmed = movedStacksStillInPlace(chestContainer::getItem);
                finished = true;
            }
            return;
        }
        // Resolves at the next menu moment; confirmed if the moved stacks are still in place.
        if (MenuMomentTracker.isMenuMoment(player, context.gameTime())) {
            confirmed = movedStacksStillInPlace(player.getInventory()::getItem);
            finished = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext context) {
        return finished;
    }

    @Override
    protected void onComplete(EventContext context) {
        if (confirmed && context != null && context.persistentState() != null) {
            // Progression is added only for a confirmed swap. An unconfirmed one instead gets the
            // retry cooldown below.
            context.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    /** Retry cooldown when the swap went unconfirmed. */
    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(confirmed);
    }

    @Override
    protected void onCleanup(EventContext context) {
        if (DebugLog.isEnabled()) {
            DebugLog.log(context, "EVENT", "reordered result confirmed=" + confirmed + " variant=" + variant);
        }
        targetPlayerUuid = null;
        dimensionKey = null;
        chestPos = null;
        chestContainer = null;
        pairs = new int[0][];
        movedStacks.clear();
        variant = Variant.INVENTORY;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NULL_CONTEXT -> "level or context is null";
            case INVALID_PLAYER -> "player is invalid";
            case MENU_OPEN -> "a screen is open";
            case NO_SLOTS -> "nothing to reorder";
        };
    }

    @Override
    public String debugDetails() {
        return "refusalReason=" + refusalReason
                + ", targetPlayerUuid=" + targetPlayerUuid
                + ", variant=" + variant
                + ", chestPos=" + chestPos
                + ", pairs=" + describePairs(variant, pairs)
                + ", confirmed=" + confirmed;
    }

    /** Exposes the most recent {@link #refusalReason}. */
    public ReorderedRefusalReason getRefusalReason() {
        return refusalReason;
    }

    /** Pins {@link #targetPlayerUuid} without a random pick, for tests. */
    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    public Variant getVariant() {
        return variant;
    }

    public BlockPos getChestPos() {
        return chestPos;
    }

    public int[][] getPairs() {
        // This returns the live array, not a copy.
        return pairs;
    }

    public List<MovedStack> getMovedStacks() {
        // A copy is returned so callers cannot change the record used for confirmation.
        return List.copyOf(movedStacks);
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
