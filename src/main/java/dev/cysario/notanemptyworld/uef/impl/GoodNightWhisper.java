package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.GoodNightPayload;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * <em>good&nbsp;night</em> — a one-time whisper, sent shortly after the player lies
 * down to sleep.
 * <p>
 * This is not a UEF event: it listens to player ticks directly, outside
 * {@link EventDirectorManager}, and stays silent while {@link SleeplessNightEvent}
 * is active in the player's dimension.
 * <p>
 * Its state still lives in {@code EventDirectorSavedData}. Once sent, it is marked
 * done and never sent again.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class GoodNightWhisper {

    /**
     * {@code Entity#getSleepTimer()} counts <em>up</em> one a tick while a player is
     * lying down, so twenty is one second in.
     */
    public static final int WHISPER_SLEEP_TICKS = 20;

    private GoodNightWhisper() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The sleep timer equals 20 on exactly one tick of each time the player lies down, so the
        // check runs at most once per bed entry.
        if (!player.isSleeping() || player.getSleepTimer() != WHISPER_SLEEP_TICKS) {
            return;
        }

        EventDirectorSavedData data = EventDirectorManager.savedDataFor(
                player.serverLevel(), player.getUUID());
        // The sleepless night check uses the player's current dimension, so that event being
        // active elsewhere does not block the whisper.
        if (!shouldWhisper(data, SleeplessNightEvent.isActiveIn(player.level().dimension()))) {
            return;
        }

        // Flags are written before sending, so the whisper is marked done whether or not the
        // packet arrives, and it is never sent twice.
        data.setGoodNightPending(false);
        data.setGoodNightDone(true);
        ModNetwork.send(player, new GoodNightPayload());
        DebugLog.log("EVENT", "good_night whisper sent to " + player.getGameProfile().getName());
    }

    /**
     * Both gates must be open to speak: the whisper is pending and not yet done,
     * and {@link SleeplessNightEvent} is not active.
     *
     * @param data                  the director save data
     * @param sleeplessNightActive  whether the sleepless night is active in the current dimension
     * @return whether {@code good night} should be sent now
     */
    public static boolean shouldWhisper(EventDirectorSavedData data, boolean sleeplessNightActive) {
        // Null save data means no whisper, and the done flag blocks resending even if pending is
        // set again.
        return data != null
                && data.isGoodNightPending()
                && !data.isGoodNightDone()
                && !sleeplessNightActive;
    }
}
