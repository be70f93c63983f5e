// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.Optional;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final int SLEEP_DURATION = 100;

    public final GameProfile gameProfile;
    public final Inventory inventory = new Inventory(this);
    public final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int sleepCounter;
    public Optional<BlockPos> sleepingPos = Optional.empty();
    public int containerCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    /**
     * Always false in this stub, whereas Minecraft's Player leaves it abstract so that its
     * subclasses can check the game mode.
     */
    @Override
    public boolean isSpectator() { return false; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    // Sleeping
    @Override
    public boolean isSleeping() { return sleepingPos.isPresent(); }
    public Optional<BlockPos> getSleepingPos() { return sleepingPos; }
    public int getSleepTimer() { return sleepCounter; }
    public boolean isSleepingLongEnough() { return isSleeping() && sleepCounter >= SLEEP_DURATION; }

    /** The sleep window of a normal day: from dusk to just before dawn. */
    public static boolean isSleepTime(Level level) {
        long t = Math.floorMod(level.getDayTime(), 24000L);
        return t >= 12542L && t < 23460L;
    }

    /** Lies down at once; ServerPlayer checks whether it may first. Null means no problem. */
    public BedSleepingProblem startSleepInBed(BlockPos pos) {
        // Success comes back as null here, whereas Minecraft's Player returns an Either that holds
        // either the problem or Unit.
        startSleeping(pos);
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        tickSleep();
    }

    /** Lies down in the bed at pos: sleeping pose, position on the bed, timer from zero. */
    public void startSleeping(BlockPos pos) {
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        sleepingPos = Optional.of(pos.immutable());
        sleepCounter = 0;
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /** Gets up; a natural wake (not immediate) leaves the timer at the full duration. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent(this, wakeImmediately, updateLevelForSleepingPlayers));
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : SLEEP_DURATION;
    }

    public void stopSleeping() {
        sleepingPos.ifPresent(pos -> setPos(pos.getX() + 0.5, pos.getY() + 0.5625, pos.getZ() + 0.5));
        sleepingPos = Optional.empty();
        setPose(Pose.STANDING);
    }

    /** Counts the sleep timer up to its cap and wakes the player when sleep may not continue. */
    public void tickSleep() {
        if (!isSleeping()) return;
        sleepCounter = Math.min(sleepCounter + 1, SLEEP_DURATION);
        if (!level().isClientSide()) {
            BedSleepingProblem problem = isSleepTime(level()) ? null : BedSleepingProblem.NOT_POSSIBLE_NOW;
            var event = new net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent(this, problem);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
            if (!event.mayContinueSleeping()) stopSleepInBed(false, true);
        }
    }

    // Menus
    public OptionalInt openMenu(MenuProvider provider) {
        // Minecraft's base Player returns an empty OptionalInt and leaves menus to ServerPlayer,
        // but this stub opens the menu itself.
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    public void closeContainer() {
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // The actionBar flag is ignored and the text always goes out as a system message, whereas
        // Minecraft's ServerPlayer shows an action-bar message above the hotbar.
        sendSystemMessage(message);
    }

    public enum BedSleepingProblem {
        /**
         * This stub gives NOT_POSSIBLE_HERE the no_sleep message, but in Minecraft it carries
         * none.
         */
        NOT_POSSIBLE_HERE(Component.translatable("block.minecraft.bed.no_sleep")),
        NOT_POSSIBLE_NOW(Component.translatable("block.minecraft.bed.no_sleep")),
        TOO_FAR_AWAY(Component.translatable("block.minecraft.bed.too_far_away")),
        OBSTRUCTED(Component.translatable("block.minecraft.bed.obstructed")),
        OTHER_PROBLEM(null),
        NOT_SAFE(Component.translatable("block.minecraft.bed.not_safe"));

        private final Component message;

        BedSleepingProblem(Component message) {
            this.message = message;
        }

        public Component getMessage() { return message; }
    }
}
