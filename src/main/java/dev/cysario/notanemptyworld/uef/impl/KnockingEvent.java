package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.base.BaseTracker;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * {@code knocking} — something knocks on a closed door near a player who is inside
 * their home, from the door's other side: rounds of three, three, four and five
 * knocks, growing louder. Opening the door answers it and ends the event.
 */
public class KnockingEvent extends WorldEvent {

  public static final ResourceLocation EVENT_ID =
      ResourceLocation.fromNamespaceAndPath("notanemptyworld", "knocking");

  public static final int DOOR_SEARCH_RADIUS_XZ = 12;
  public static final int DOOR_SEARCH_RADIUS_Y = 4;
  /** A round counts as heard if the player's eyes are within this distance of the knocks. */
  public static final double HEARING_DISTANCE = 20.0;
  /** How far past the door, on the side away from the player, the knocks come from. */
  public static final double OUTSIDE_DISTANCE = 0.7;

  /** Knocks per round; volume climbs across rounds. */
  public static final int[] KNOCKS_PER_ROUND = {3, 3, 4, 5};
  public static final float[] ROUND_VOLUMES = {0.45f, 0.65f, 0.85f, 1.0f};
  public static final int KNOCK_SPACING_TICKS = 7;
  public static final int ROUND_PAUSE_TICKS = 110; // pause between rounds
  public static final int AFTER_LAST_ROUND_TICKS = 100; // then it gives up

  /** Heard rounds needed for the event to count as noticed. */
  public static final int ROUNDS_HEARD_TO_CONFIRM = 2;

  /** Requires progression of at least 4. */
  public static EventConfig createDefaultConfig() {
    return new EventConfig(
        EVENT_ID,
        7,
        EventCategory.EXCLUSIVE,
        48000,
        20 * 60,
        20 * 60,
        Optional.of(Level.OVERWORLD),
        1,
        4L,
        List.of(EventCondition.progressionAtLeast(4L)));
  }

  /** Far likelier once the finale is complete, rare before. */
  @Override
  public int weightPercentAt(EventContext ctx) {
    // Worked numbers: weight 200 percent once the finale is complete, 60 percent before it,
    // roughly a 3.3x difference.
    return ctx.persistentState().isFinaleComplete() ? 200 : 60;
  }

  private UUID targetPlayerUuid;
  private BlockPos door;
  private Vec3 outside;

  public enum Stage { KNOCKING, FINISHED }

  private Stage stage = Stage.KNOCKING;
  private int round;
  private int knockInRound;
  private int waitTicks;
  private int roundsHeard;
  private boolean answered;

  public KnockingEvent(EventConfig config) {
    super(config);
  }

  @Override
  public boolean canStart(EventContext ctx) {
    ServerLevel level = ctx.level();
    if (level == null) return refuse("level is null");
    // noteRefusal keeps only the most recent reason; every player is tried before giving up.
    noteRefusal("no player");
    for (ServerPlayer player : EventPlayers.shuffled(level, ctx)) {
      if (!player.isAlive() || player.isSpectator() || player.isSleeping()) {
        noteRefusal("player is not awake and alive");
        continue;
      }
      if (!BaseTracker.getInstance().isInsideHome(player.getUUID())) {
        noteRefusal("player is not inside home");
        continue;
      }
      FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
      if (quiet != FootstepsEvent.QuietRefusal.NONE) {
        noteRefusal("not quiet: " + quiet.describe());
        continue;
      }
      BlockPos found = DoorSoundEvent.findDoor(level, player.blockPosition(),
          DOOR_SEARCH_RADIUS_XZ, DOOR_SEARCH_RADIUS_Y);
      // A door that is missing, open, or not openable by hand rules the player out.
      if (found == null || !LockedDoorEvent.isHandOpenableClosedDoor(level.getBlockState(found))) {
        noteRefusal("no closed door near the player");
        continue;
      }
      // Only the first player who passes every check is chosen; the shuffle decides which one that
      // is.
      this.targetPlayerUuid = player.getUUID();
      this.door = found;
      return true;
    }
    return false;
  }

  @Override
  protected void onStart(EventContext ctx) {
    ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
    if (player == null || door == null) {
      stage = Stage.FINISHED;
      return;
    }
    // The knock position is taken from where the player stands at the start. Later movement does
    // not change which side the knocks come from.
    outside = LockedDoorEvent.otherSideOf(door, player.position(), OUTSIDE_DISTANCE);
    stage = Stage.KNOCKING;
    round = 0;
    knockInRound = 0;
    // The first knock plays 20 ticks after the start, then knocks within a round are 7 ticks
    // apart.
    waitTicks = 20; // a beat before the first knock
  }

  /** Whether the block at {@code door} is a door that is open. */
  public static boolean isDoorOpen(ServerLevel level, BlockPos door) {
    BlockState state = level.getBlockState(door);
    return state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.OPEN);
  }

  @Override
  protected void onTick(EventContext ctx) {
    ServerLevel level = ctx.level();
    ServerPlayer player = EventPlayers.resolve(level, targetPlayerUuid);
    // The player is gone or dead, or the door is no longer there: stop knocking.
    if (player == null || !player.isAlive()
        || !(level.getBlockState(door).getBlock() instanceof DoorBlock)) {
      stage = Stage.FINISHED;
      return;
    }
    // Opening the door at any point during knocking counts as an answer, whoever opens it.
    if (stage == Stage.KNOCKING && isDoorOpen(level, door)) {
      answered = true;
      stage = Stage.FINISHED;
      return;
    }
    // waitTicks counts down to zero before each knock, so a value of N means the knock plays N
    // ticks later.
    if (--waitTicks > 0) return;
    switch (stage) {
      case KNOCKING -> knock(player, ctx);
    }
  }

  private void knock(ServerPlayer player, EventContext ctx) {
    // Once the last round is done, this branch runs after the final AFTER_LAST_ROUND_TICKS wait
    // and only ends the event.
    if (round >= KNOCKS_PER_ROUND.length) {
      stage = Stage.FINISHED;
      return;
    }
    float volume = ROUND_VOLUMES[round];
    // Rounds 0 and 1 are low wood taps at pitch 0.7; rounds 2 and 3 switch to the door attack
    // sound at pitch 1.4.
    SoundEvent sound = round < 2 ? SoundEvents.WOOD_HIT : SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR;
    float pitch = round < 2 ? 0.7f : 1.4f; // gentle taps → an actual attack on the wood
    FootstepsEvent.playSound(player, sound, SoundSource.BLOCKS, outside, volume, pitch,
        ctx.random(), EVENT_ID);
    knockInRound++;
    if (knockInRound < KNOCKS_PER_ROUND[round]) {
      waitTicks = KNOCK_SPACING_TICKS;
      return;
    }
    // Round finished unanswered. Only rounds heard close enough count.
    if (player.getEyePosition().distanceTo(outside) <= HEARING_DISTANCE) {
      roundsHeard++;
    }
    round++;
    knockInRound = 0;
    // Worked timing: a full run is 15 knocks over 4 rounds with three 110-tick pauses, then a
    // 100-tick wait before the event ends.
    waitTicks = round < KNOCKS_PER_ROUND.length ? ROUND_PAUSE_TICKS : AFTER_LAST_ROUND_TICKS;
  }

  /** The door was answered, or enough rounds were heard close enough to notice. */
  public boolean wasHeard() {
    return answered || roundsHeard >= ROUNDS_HEARD_TO_CONFIRM;
  }

  @Override
  protected boolean isComplete(EventContext ctx) {
    return stage == Stage.FINISHED;
  }

  @Override
  protected void onComplete(EventContext ctx) {
    if (wasHeard()) {
      ctx.persistentState().addProgression(1L, EVENT_ID);
    }
  }

  @Override
  public OptionalInt cooldownOverrideTicks() {
    // If the knocking was neither answered nor heard for two rounds, the retry cooldown is used
    // instead of the normal one.
    return retryCooldownIfUnconfirmed(wasHeard());
  }

  @Override
  protected void onCleanup(EventContext ctx) {
  }

  /**
   * Sets the target and door directly, skipping the checks in canStart.
   */
  public void setTarget(ServerPlayer player, BlockPos door) {
    this.targetPlayerUuid = player.getUUID();
    this.door = door;
  }

  public Stage getStage() { return stage; }

  public boolean wasAnswered() { return answered; }

  public int getRoundsHeard() { return roundsHeard; }
}
