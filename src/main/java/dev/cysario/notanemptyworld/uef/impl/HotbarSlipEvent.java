/*
 * Picks one player, moves that player's selected hotbar slot on the server and sends the
 * carried-item packet so the client follows. canStart either re-checks a target already set or
 * tries players in shuffled order, and records both the chosen player's UUID and why it last
 * refused. onStart resolves that stored UUID, applies the slip in one step and marks the event
 * finished, so onTick only ends early if the target is gone. onComplete adds progression only
 * after a confirmed slip, and onCleanup clears the target so the next canStart searches afresh.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.EventGuarantees;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * A hotbar selection impossibly jumps. The server changes the selected slot and sends
 * the vanilla carried-item packet, so the client shows the new slot as if it had been
 * selected normally.
 */
public class HotbarSlipEvent extends WorldEvent {
  public static final int SLOT_COUNT = 9;
  public static final ResourceLocation EVENT_ID =
      ResourceLocation.fromNamespaceAndPath("notanemptyworld", "hotbar_slip");

  /** Why the most recent canStart() attempt refused. */
  public enum HotbarSlipRefusalReason {
    NONE,
    NULL_CONTEXT,
    INVALID_PLAYER,
    MENU_OPEN   // player has a screen open
  }

  private UUID targetPlayerUuid;
  private ResourceKey<Level> dimensionKey;

  private int previousSlot = -1;
  private int newSlot = -1;
  private boolean confirmed = false;
  private boolean finished = false;
  private HotbarSlipRefusalReason refusalReason = HotbarSlipRefusalReason.NONE;

  public HotbarSlipEvent(EventConfig config) {
    super(config);
  }

  public static EventConfig createDefaultConfig() {
    return new EventConfig(
        EVENT_ID,
        3,
        EventCategory.CONCURRENT,
        18000, 5, 15,
        Optional.of(Level.OVERWORLD),
        1, 7L, List.of());              // no conditions
  }

  /**
   * Next selected slot: always changes by at least one slot, keeps wrapping inside
   * 0..8, and only jumps forward (current + 1..8 modulo nine).
   */
  public static int nextSelectedSlot(int current, int roll) {
    // floorMod keeps the offset in 1..8 even for a negative roll, so the slot always differs:
    // current 8, roll 3 gives offset 4 and (8 + 4) mod 9 = 3; roll -1 gives floorMod(-1, 8) = 7,
    // offset 8.
    int offset = 1 + Math.floorMod(roll, SLOT_COUNT - 1);
    return Math.floorMod(current + offset, SLOT_COUNT);
  }

  @Override
  public boolean canStart(EventContext ctx) {
    // The reason is left at NONE here, so getCanStartFailureReason falls back to the superclass
    // message for a guarantee refusal.
    if (EventGuarantees.refusalReason(EVENT_ID) != null) {
      refusalReason = HotbarSlipRefusalReason.NONE;
      return false;
    }
    if (ctx == null || ctx.level() == null) {
      refusalReason = HotbarSlipRefusalReason.NULL_CONTEXT;
      return false;
    }
    ServerLevel level = ctx.level();
    // A target that is already set is the only candidate re-checked; no other player is tried.
    if (targetPlayerUuid != null) {
      return evaluateCandidate(EventPlayers.resolve(level, targetPlayerUuid), ctx);
    }
    List<ServerPlayer> players = EventPlayers.of(level, ctx);
    if (players.isEmpty()) {
      refusalReason = HotbarSlipRefusalReason.INVALID_PLAYER;
      return false;
    }
    // Reports the refusal of the last candidate tried, or INVALID_PLAYER if the shuffled list
    // yields none.
    HotbarSlipRefusalReason last = HotbarSlipRefusalReason.INVALID_PLAYER;
    for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
      if (evaluateCandidate(player, ctx)) {
        return true;
      }
      last = refusalReason;
    }
    refusalReason = last;
    return false;
  }

  private boolean evaluateCandidate(ServerPlayer player, EventContext ctx) {
    if (!EventPlayers.isValid(player)) {
      refusalReason = HotbarSlipRefusalReason.INVALID_PLAYER;
      return false;
    }
    if (MenuMomentTracker.isMenuMoment(player, ctx.gameTime())) {
      refusalReason = HotbarSlipRefusalReason.MENU_OPEN;
      return false;
    }
    // Storing the UUID here is what lets onStart resolve the same player later.
    targetPlayerUuid = player.getUUID();
    refusalReason = HotbarSlipRefusalReason.NONE;
    return true;
  }

  @Override
  protected void onStart(EventContext ctx) {
    ServerLevel level = ctx != null ? ctx.level() : null;
    // Without a stored target, for example when canStart never ran, the event cancels rather than
    // picking a player itself.
    if (level == null || targetPlayerUuid == null) {
      cancel(ctx);
      return;
    }
    ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
    if (player == null) {
      cancel(ctx);
      return;
    }
    dimensionKey = level.dimension();
    previousSlot = player.getInventory().selected;
    // nextInt(8) gives a roll of 0..7, which nextSelectedSlot maps one-to-one onto offsets 1..8.
    newSlot = nextSelectedSlot(previousSlot, ctx.random().nextInt(SLOT_COUNT - 1));
    player.getInventory().selected = newSlot;
    player.connection.send(new ClientboundSetCarriedItemPacket(newSlot));
    // The slip is done in this one call, so both flags are set here and the event completes at the
    // next isComplete check.
    confirmed = true;
    finished = true;
    if (DebugLog.isEnabled()) {
      DebugLog.log(ctx, "EVENT", "hotbar_slip start from=" + previousSlot + " to=" + newSlot);
    }
  }

  @Override
  protected void onTick(EventContext ctx) {
    // Nothing to animate — the slip is just one packet. Only notice the target leaving.
    if (ctx == null || ctx.level() == null || targetPlayerUuid == null) {
      // With no context or no target there is nothing to watch, so the event ends.
      finished = true;
      return;
    }
    ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
    if (player == null) {
      finished = true;
    }
  }

  @Override
  protected boolean isComplete(EventContext ctx) {
    return finished;
  }

  @Override
  protected void onComplete(EventContext ctx) {
    // Only a run that reached the slip in onStart adds progression; a cancelled run leaves
    // confirmed false.
    if (confirmed && ctx != null && ctx.persistentState() != null) {
      ctx.persistentState().addProgression(1L, EVENT_ID);
    }
  }

  @Override
  public OptionalInt cooldownOverrideTicks() {
    // The cooldown override depends on whether the slip was actually applied.
    return retryCooldownIfUnconfirmed(confirmed);
  }

  @Override
  protected void onCleanup(EventContext ctx) {
    if (DebugLog.isEnabled()) {
      DebugLog.log(ctx, "EVENT", "hotbar_slip result confirmed=" + confirmed + " slot=" + newSlot);
    }
    // Clearing the target makes the next canStart search all players instead of re-checking this
    // one.
    targetPlayerUuid = null;
    dimensionKey = null;
    previousSlot = -1;
    newSlot = -1;
  }

  @Override
  public String getCanStartFailureReason() {
    return switch (refusalReason) {
      // NONE covers both a successful check and a guarantee refusal, so the superclass supplies
      // the text.
      case NONE -> super.getCanStartFailureReason();
      case NULL_CONTEXT -> "level or context is null";
      case INVALID_PLAYER -> "player is invalid";
      case MENU_OPEN -> "a screen is open";
    };
  }

  @Override
  public String debugDetails() {
    return "refusalReason=" + refusalReason
        + ", targetPlayerUuid=" + targetPlayerUuid
        + ", previousSlot=" + previousSlot
        + ", newSlot=" + newSlot
        + ", confirmed=" + confirmed;
  }

  public HotbarSlipRefusalReason getRefusalReason() { return refusalReason; }

  @VisibleForTesting
  public void setTargetPlayerUuidForTesting(UUID uuid) {
    targetPlayerUuid = uuid;
  }

  public UUID getTargetPlayerUuid() { return targetPlayerUuid; }

  public boolean isConfirmed() { return confirmed; }
}
