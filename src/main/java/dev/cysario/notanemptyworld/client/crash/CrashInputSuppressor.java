/*
 * Blocks player input while FakeCrashController reports the effect as frozen, and blocks screens
 * from opening while it reports the effect as running. Each static handler cancels its event or
 * zeroes input values. onClientTick also releases all key mappings and drops accumulated mouse
 * movement on every frozen tick. restore performs that same release once, so keys and mouse motion
 * do not carry over once the effect ends.
 */
package dev.cysario.notanemptyworld.client.crash;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class CrashInputSuppressor {
    public void restore() {
        KeyMapping.releaseAll();
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc != null && mc.mouseHandler != null) {
                mc.mouseHandler.accumulatedDX = 0.0;
                mc.mouseHandler.accumulatedDY = 0.0;
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // This checks isRunning rather than isFrozen, so screen blocking follows the controller's
        // running state.
        if (FakeCrashController.getInstance().isRunning()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (FakeCrashController.getInstance().isFrozen()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (FakeCrashController.getInstance().isFrozen()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (FakeCrashController.getInstance().isFrozen()) {
            event.setCanceled(true);
        }
    }

    /**
     * The movement update is not canceled; instead every impulse and movement flag is zeroed, so
     * the player stands still.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (FakeCrashController.getInstance().isFrozen()) {
            var input = event.getInput();
            input.leftImpulse = 0.0F;
            input.forwardImpulse = 0.0F;
            input.up = false;
            input.down = false;
            input.left = false;
            input.right = false;
            input.jumping = false;
            input.shiftKeyDown = false;
        }
    }

    @SubscribeEvent
    public static void onPlayerTurn(CalculatePlayerTurnEvent event) {
        if (FakeCrashController.getInstance().isFrozen()) {
            // -1/3 makes the vanilla sensitivity curve evaluate to zero, so the camera cannot turn
            event.setMouseSensitivity(-1.0 / 3.0);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        if (FakeCrashController.getInstance().isFrozen()) {
            // Releasing every mapping each tick keeps keys pressed during the freeze from
            // registering as held.
            KeyMapping.releaseAll();
            try {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                if (mc != null && mc.mouseHandler != null) {
                    // Zeroing the accumulated deltas drops mouse motion gathered during the
                    // freeze, so the camera does not jump when turning resumes.
                    mc.mouseHandler.accumulatedDX = 0.0;
                    mc.mouseHandler.accumulatedDY = 0.0;
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
