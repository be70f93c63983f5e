package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.uef.impl.LockedDoorEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Client-side input prediction for the locked-door effects.
 *
 * <p>Either one door, identified by its lower-half position, is denied, or in
 * {@link #anyDoor} mode any closed door that can be opened by hand is denied.
 * The lock ends at a game-time deadline, after which a missed packet cannot
 * keep a door locked.</p>
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class LockedDoorClient {

    private static BlockPos lockedDoor = null;
    private static boolean anyDoor = false;
    private static long lockedUntilGameTime = 0L;

    private LockedDoorClient() {
    }

    /**
     * @param anyClosedDoor true for the "any door" lockdown mode; {@code
     *                      lowerHalf} is then ignored
     * @param lowerHalf     lower-half position of the door to deny
     * @param durationTicks deny window length; a non-positive value clears the lock
     */
    public static void lock(boolean anyClosedDoor, BlockPos lowerHalf, int durationTicks) {
        final Minecraft mc = Minecraft.getInstance();
        // Without a level there is no game time for a deadline, so the lock is dropped instead of
        // stored.
        if (mc.level == null || durationTicks <= 0) {
            anyDoor = false;
            lockedDoor = null;
            return;
        }
        anyDoor = anyClosedDoor;
        // In any-door mode the position is discarded, so only anyDoor decides what is blocked.
        lockedDoor = anyClosedDoor ? null : lowerHalf;
        lockedUntilGameTime = mc.level.getGameTime() + durationTicks;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only client-side clicks are handled, so this predicts the server's denial and leaves
        // server handling alone.
        if (!event.getLevel().isClientSide()) return;
        if (!anyDoor && lockedDoor == null) return;

        // An expired lock clears itself on the next click, so a missed unlock packet cannot keep
        // doors shut.
        if (event.getLevel().getGameTime() >= lockedUntilGameTime) {
            anyDoor = false;
            lockedDoor = null;
            return;
        }

        final BlockState state = event.getLevel().getBlockState(event.getPos());
        final boolean blocked = anyDoor
            ? LockedDoorEvent.isHandOpenableClosedDoor(state)
            : state.getBlock() instanceof DoorBlock && LockedDoorEvent.lowerHalf(event.getPos(), state).equals(lockedDoor);
        if (blocked) {
            event.setCanceled(true);
            // FAIL alongside cancellation reports the click as handled and failed rather than
            // passing it to other handlers.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }
}
