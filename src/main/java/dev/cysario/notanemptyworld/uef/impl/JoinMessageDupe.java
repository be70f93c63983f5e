package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.director.EventDirectorManager;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * {@code join_message_dupe} — a second copy of the player's join message appears in
 * chat 100 ticks after joining: just the standard yellow join text. Sent at most once
 * per player, as recorded in the event director's saved data.
 */
@EventBusSubscriber(modid = "notanemptyworld")
public final class JoinMessageDupe {

  public static final int DUPE_DELAY_TICKS = 100;

  private JoinMessageDupe() {}

  @SubscribeEvent
  public static void onPlayerTick(PlayerTickEvent.Post event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    // Fires once the player entity has existed for DUPE_DELAY_TICKS ticks.
    if (player.tickCount != DUPE_DELAY_TICKS) return;

    EventDirectorSavedData data =
        EventDirectorManager.savedDataFor(player.serverLevel(), player.getUUID());
    // The flag is saved before the message is sent, so the dupe appears at most once even on later
    // joins or respawns.
    if (data == null || data.isJoinMessageDupeDone()) return;
    data.setJoinMessageDupeDone(true);

    player.sendSystemMessage(joinLine(player));
    DebugLog.log("EVENT",
        "join_message_dupe sent to " + player.getGameProfile().getName());
  }

  /** The standard yellow join line. */
  public static Component joinLine(ServerPlayer player) {
    return Component.translatable("multiplayer.player.joined", player.getDisplayName())
        .withStyle(ChatFormatting.YELLOW);
  }
}
