package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.persistence.EventDirectorSavedData;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The phantom music world event – a disc track plays from a source point near
 * one chosen player in the overworld.
 *
 * <p>We pick one living player, find a source point in a random direction
 * within {@link #MIN_DISTANCE} to {@link #MAX_DISTANCE} blocks, and one of the
 * {@link #TRACKS} disc tracks plays from that point. The first play of an arc
 * uses the full loud range; a later play drops to the close range
 * {@link #CLOSE_MIN_DISTANCE} to {@link #CLOSE_MAX_DISTANCE} at
 * {@link #CLOSE_VOLUME}.</p>
 *
 * <p><b>Parallel arcs.</b> The event is <b>concurrent</b> so it can run
 * alongside other events. At most {@link #MAX_PLAYS} plays are allowed.</p>
 *
 * <p><b>Approach.</b> The arc counts as investigated when the player comes
 * within {@link #INVESTIGATED_DISTANCE} blocks of the source, closes
 * {@link #APPROACH_CONFIRM_BLOCKS} blocks from their starting distance, or
 * (after not facing it at start or looking away) faces the source for
 * {@link #FACING_CONFIRM_TICKS} consecutive ticks. Once the player is within
 * {@link #APPROACH_STOP_DISTANCE} blocks, the sound stops and the event
 * completes.</p>
 *
 * <p><b>Cut-off.</b> On a close play, if the player was not facing the source
 * at start or has looked away, and then faces it for
 * {@link #CUT_OFF_FACING_TICKS} consecutive ticks, the sound is shut off
 * immediately and the arc completes <em>as investigated</em>.</p>
 *
 * <p><b>Progression.</b> +1 progression and the play count are only applied if
 * the arc is investigated; otherwise the retry cooldown applies.</p>
 */
public class PhantomMusicEvent extends WorldEvent {

    /** Canonical id for this event. */
    public static final ResourceLocation EVENT_ID =
            ResourceLocation.fromNamespaceAndPath("notanemptyworld", "phantom_music");

    /** Minimum horizontal spawn distance from the chosen player (first play). */
    public static final double MIN_DISTANCE = 30.0;
    /** Maximum horizontal spawn distance from the chosen player (first play). */
    public static final double MAX_DISTANCE = 48.0;
    /** Record volume. */
    public static final float VOLUME = 5.0f;
    /** Close-range minimum distance used from the second play onward. */
    public static final double CLOSE_MIN_DISTANCE = 14.0;
    /** Close-range maximum distance used from the second play onward. */
    public static final double CLOSE_MAX_DISTANCE = 22.0;
    /** Close-range volume. */
    public static final float CLOSE_VOLUME = 2.5f;

    /** Maximum number of phantom music plays per arc (spent once reached). */
    public static final int MAX_PLAYS = 2;

    /** Minimum ticks the sound plays. */
    public static final int MIN_PLAY_TICKS = 500;
    /** Maximum ticks the sound plays. */
    public static final int MAX_PLAY_TICKS = 1200;

    /**
     * Number of consecutive ticks the player must face the source on a close
     * play (after not facing it at start or having looked away) before the
     * phantom-music sound is shut off.
     */
    public static final int CUT_OFF_FACING_TICKS = 6;

    /**
     * Disc tracks eligible for the source point. One is chosen per play and
     * repeats are avoided when another is available. {@code pitch} multiplies the
     * sound's pitch: 0.7 plays a slower line, 0.8 a slightly slowed line.
     */
    public record Track(Holder<SoundEvent> disc, float pitch) {}

    public static final List<Track> TRACKS = List.of(
            new Track(SoundEvents.MUSIC_DISC_11, 1.0f),
            new Track(SoundEvents.MUSIC_DISC_13, 1.0f),
            new Track(SoundEvents.MUSIC_DISC_13, 0.7f),
            new Track(SoundEvents.MUSIC_DISC_5, 0.8f));

    /** Distance below which the player is considered to have reached the source. */
    public static final double APPROACH_STOP_DISTANCE = 8.0;

    /** Distance below which the music counts as investigated for the arc. */
    public static final double INVESTIGATED_DISTANCE = 16.0;

    /** Blocks closer than the start that count as a real approach toward the source. */
    public static final double APPROACH_CONFIRM_BLOCKS = 6.0;
    /** Degrees of facing alignment that count toward confirming investigation. */
    public static final double FACING_CONFIRM_DEGREES = 30.0;
    /** Ticks of staring at the source that count as investigating it. */
    public static final int FACING_CONFIRM_TICKS = 20;

    /**
     * Vertical band, in blocks above and below the player's block height, searched for a standable
     * source spot.
     */
    public static final double MAX_Y_DELTA = 6.0;
    /**
     * Random directions tried before the search gives up or uses the underground fallback.
     */
    private static final int MAX_SPAWN_CANDIDATES = 8;

    /** Test seam for delivering the long sound to a single chosen player. */
    @FunctionalInterface
    public interface SoundSender {
        void send(ServerPlayer player, Holder<SoundEvent> sound, SoundSource source,
                Vec3 pos, float volume, float pitch);
    }

    /** Test seam for stopping the chosen long sound for the target player. */
    @FunctionalInterface
    public interface StopSender {
        void send(ServerPlayer player, ResourceLocation sound, SoundSource source);
    }

    private SoundSender soundSender = PhantomMusicEvent::defaultSoundSender;
    private StopSender stopSender = PhantomMusicEvent::defaultStopSender;
    private UUID targetPlayerUuid;
    private Vec3 sourcePoint;
    /** The disc track chosen for this play; stopped when the event ends. */
    private Holder<SoundEvent> discChosen;
    private boolean investigated = false;
    private double startDistance = -1.0;
    private boolean facingAtStart = false;
    private boolean lookedAway = false;
    private int facingTicks = 0;
    private boolean finished = false;
    /** True from the second play onward; enables the close-range source. */
    private boolean closePlay = false;
    /** Set when the facing shut-off cut the record. */
    private boolean cutOff = false;
    private boolean soundStopped = false;
    private PhantomMusicRefusalReason refusalReason = PhantomMusicRefusalReason.NONE;

    public enum PhantomMusicRefusalReason {
        NONE,
        NO_VALID_PLAYER,
        WRONG_DIMENSION,
        NO_VALID_SOURCE_POINT,
        PLAYS_USED_UP
    }

    public PhantomMusicEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                8,
                EventCategory.CONCURRENT,
                24000,
                MIN_PLAY_TICKS,
                MAX_PLAY_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                4L,
                List.of());
    }

    @VisibleForTesting
    public void setSoundSenderForTesting(SoundSender sender) {
        // Passing null restores the default sender instead of leaving a null field that the next
        // send would dereference.
        soundSender = sender != null ? sender : PhantomMusicEvent::defaultSoundSender;
    }

    @VisibleForTesting
    public void setStopSenderForTesting(StopSender sender) {
        // Passing null restores the default stop sender.
        stopSender = sender != null ? sender : PhantomMusicEvent::defaultStopSender;
    }

    private static void defaultSoundSender(ServerPlayer player, Holder<SoundEvent> sound,
            SoundSource source, Vec3 pos, float volume, float pitch) {
        FootstepsEvent.playSound(player, sound, source, pos, volume, pitch, player.getRandom());
    }

    private static void defaultStopSender(ServerPlayer player, ResourceLocation sound,
            SoundSource source) {
        // A player without a connection gets no stop packet and no error.
        if (player != null && player.connection != null) {
            player.connection.send(new ClientboundStopSoundPacket(
                    sound, source));
        }
    }

    public Vec3 getSourcePoint() {
        return sourcePoint;
    }

    @VisibleForTesting
    public void setSourcePointForTesting(Vec3 point) {
        this.sourcePoint = point;
    }

    @VisibleForTesting
    public void setTargetPlayerUuidForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    public boolean isInvestigated() {
        return investigated;
    }

    @VisibleForTesting
    public void setInvestigatedForTesting(boolean investigated) {
        this.investigated = investigated;
    }

    public boolean isFinished() {
        return finished;
    }

    @VisibleForTesting
    public void setFinishedForTesting(boolean finished) {
        this.finished = finished;
    }

    public PhantomMusicRefusalReason getRefusalReason() {
        return refusalReason;
    }

    @Override
    public String getCanStartFailureReason() {
        return switch (refusalReason) {
            case NONE -> super.getCanStartFailureReason();
            case NO_VALID_PLAYER -> "no valid player found";
            case WRONG_DIMENSION -> "wrong dimension";
            case NO_VALID_SOURCE_POINT -> "no valid source point found";
            case PLAYS_USED_UP -> "already played " + MAX_PLAYS + " times in this arc";
        };
    }

    @Override
    public String debugDetails() {
        String source = sourcePoint != null
                ? String.format(Locale.ROOT, "source=(%.1f, %.1f, %.1f)",
                        sourcePoint.x, sourcePoint.y, sourcePoint.z)
                : "source=unset";
        String disc = discChosen != null
                ? "disc=" + discChosen.value().getLocation()
                : "disc=unselected";
        return source + ", " + disc + ", close=" + closePlay + ", investigated=" + investigated;
    }

    /**
     * A phantom music arc is spent once it reaches {@link #MAX_PLAYS} plays.
     */
    @Override
    public boolean isSpent(EventContext ctx) {
        // Without persistent state the arc is never spent and every play is a first, full-range
        // play.
        return ctx.persistentState() != null
                && ctx.persistentState().getPhantomMusicPlays() >= MAX_PLAYS;
    }

    /**
     * Picks a random disc track: the next track is never the same one as the
     * previous play when a valid previous track is given.
     */
    public static int pickTrack(int lastTrack, RandomSource random) {
        // An out-of-range or negative lastTrack, such as -1 when there is no saved state, picks
        // uniformly from all tracks.
        if (lastTrack < 0 || lastTrack >= TRACKS.size()) {
            return random.nextInt(TRACKS.size());
        }
        // Draws from one fewer slot and shifts every result at or above lastTrack up by one, so
        // the last index is skipped without retrying. With four tracks and lastTrack 1, draws 0,
        // 1, 2 map to 0, 2, 3. Indices 1 and 2 are both disc 13 at different pitches, so the same
        // disc can still follow itself.
        int next = random.nextInt(TRACKS.size() - 1);
        return next >= lastTrack ? next + 1 : next;
    }

    /**
     * Pure facing shut-off predicate. The record is cut only on a close play,
     * once the player either was not facing the source on the first tick or has
     * looked away since, and then faces it for {@link #CUT_OFF_FACING_TICKS}
     * consecutive ticks.
     */
    public static boolean shouldCutOff(boolean closePlay, boolean facingAtStart, boolean lookedAway,
            int facingTicks) {
        return closePlay
                && (!facingAtStart || lookedAway)
                && facingTicks >= CUT_OFF_FACING_TICKS;
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        // A missing context or level refuses without a specific reason, so the failure text falls
        // back to the base class.
        if (ctx == null || ctx.level() == null) {
            this.refusalReason = PhantomMusicRefusalReason.NONE;
            return false;
        }
        if (isSpent(ctx)) {
            this.refusalReason = PhantomMusicRefusalReason.PLAYS_USED_UP;
            return false;
        }
        // A second-or-later play uses the close-range source; the first
        // play of an arc keeps the full loud range.
        this.closePlay = ctx.persistentState() != null
                && ctx.persistentState().getPhantomMusicPlays() >= 1;

        ServerLevel level = ctx.level();
        if (level.dimension() != Level.OVERWORLD) {
            this.refusalReason = PhantomMusicRefusalReason.WRONG_DIMENSION;
            return false;
        }

        // When a source and target are already set, start is accepted without picking a player,
        // searching or resetting the per-arc tracking fields. closePlay has already been refreshed
        // above.
        if (sourcePoint != null && targetPlayerUuid != null) {
            return true;
        }

        List<ServerPlayer> candidates = EventPlayers.shuffled(level, ctx);
        ServerPlayer player = null;
        for (ServerPlayer p : candidates) {
            // The list is shuffled, so the first living player is a random choice among the
            // candidates.
            if (p != null && p.isAlive()) {
                player = p;
                break;
            }
        }
        if (player == null) {
            this.refusalReason = PhantomMusicRefusalReason.NO_VALID_PLAYER;
            return false;
        }
        this.targetPlayerUuid = player.getUUID();

        if (!findSourcePoint(level, player)) {
            this.refusalReason = PhantomMusicRefusalReason.NO_VALID_SOURCE_POINT;
            return false;
        }

        // Per-arc tracking is reset only here, on a fresh start; onCleanup leaves these fields
        // alone.
        this.investigated = false;
        this.startDistance = -1.0;
        this.facingAtStart = false;
        this.lookedAway = false;
        this.facingTicks = 0;
        this.finished = false;
        this.soundStopped = false;
        this.refusalReason = PhantomMusicRefusalReason.NONE;
        return true;
    }

    private boolean findSourcePoint(ServerLevel level, ServerPlayer player) {
        double px = player.getX();
        double py = player.getY();
        double pz = player.getZ();
        // An underground player may fall back to a source at their own height
        // when no standable spot is found in a loaded column.
        boolean underground = TunnelWatcherEvent.isUnderground(level, player.blockPosition());
        int playerY = BlockPos.containing(px, py, pz).getY();
        int topY = playerY + (int) MAX_Y_DELTA;
        int bottomY = playerY - (int) MAX_Y_DELTA;

        boolean found = false;
        double fallbackX = px;
        double fallbackZ = pz;
        // Each candidate draws a fresh angle and radius. On a first play the radius falls in 30 to
        // 48 blocks, on a close play in 14 to 22, for example 14 + 0.5 * 8 = 18.
        for (int i = 0; i < MAX_SPAWN_CANDIDATES; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double minRadius = closePlay ? CLOSE_MIN_DISTANCE : MIN_DISTANCE;
            double maxRadius = closePlay ? CLOSE_MAX_DISTANCE : MAX_DISTANCE;
            double dist = minRadius + level.getRandom().nextDouble() * (maxRadius - minRadius);
            double sx = px + Math.sin(angle) * dist;
            double sz = pz + Math.cos(angle) * dist;

            BlockPos column = BlockPos.containing(sx, py, sz);
            // Unloaded columns are skipped, so block checks never touch an unloaded chunk. If all
            // eight candidates are unloaded, no source is found.
            if (!level.hasChunkAt(column)) {
                continue;
            }
            // The fallback is the last loaded column tried, not the best one, and "found" only
            // means some column was loaded, not that a standable spot exists.
            fallbackX = sx;
            fallbackZ = sz;
            found = true;

            // Scans the column from six blocks above the player's block height down to six below
            // and takes the first non-solid block standing on a solid full block, so the highest
            // standable spot in that band wins.
            for (int y = topY; y >= bottomY; y--) {
                BlockPos bp = new BlockPos(column.getX(), y, column.getZ());
                if (!TunnelWatcherEvent.isSolidFullBlock(level, bp)
                        && TunnelWatcherEvent.isSolidFullBlock(level, bp.below())) {
                    this.sourcePoint = new Vec3(sx, y, sz);
                    return true;
                }
            }
        }

        // Only an underground player gets the fallback, placed at the player's own Y in that
        // loaded column; a surface player with no standable spot is refused.
        if (underground && found) {
            this.sourcePoint = new Vec3(fallbackX, py, fallbackZ);
            return true;
        }
        return false;
    }

    @Override
    protected void onStart(EventContext ctx) {
        if (sourcePoint == null || targetPlayerUuid == null) {
            return;
        }
        ServerLevel level = ctx.level();
        Player p = level.getPlayerByUUID(targetPlayerUuid);
        if (!(p instanceof ServerPlayer player)) {
            return;
        }
        EventDirectorSavedData data = ctx.persistentState();
        // The last track is stored in persistent state so the no-repeat rule holds across separate
        // arcs; without state a random track is chosen each time.
        int trackIndex = pickTrack(data != null ? data.getPhantomMusicLastTrack() : -1, ctx.random());
        if (data != null) {
            data.setPhantomMusicLastTrack(trackIndex);
        }
        Track track = TRACKS.get(trackIndex);
        this.discChosen = track.disc();
        this.cutOff = false;
        // Close plays are quieter, 2.5 against 5.0, to match the shorter 14 to 22 block range.
        float volume = closePlay ? CLOSE_VOLUME : VOLUME;
        soundSender.send(player, this.discChosen, SoundSource.RECORDS,
                sourcePoint, volume, track.pitch());
    }

    public static boolean isInvestigated(double distance, double startDistance, boolean facingAtStart,
            boolean lookedAwayAfterStart, int facingTicks) {
        if (distance <= INVESTIGATED_DISTANCE) {
            return true;
        }
        if (startDistance - distance >= APPROACH_CONFIRM_BLOCKS) {
            return true;
        }
        return (!facingAtStart || lookedAwayAfterStart)
                && facingTicks >= FACING_CONFIRM_TICKS;
    }

    public static boolean isFacing(Player player, Vec3 target) {
        Vec3 to = target.subtract(player.getEyePosition());
        // Only horizontal components are compared, so height difference never affects facing. A
        // source directly above or below the eyes counts as facing.
        double toLen = Math.sqrt(to.x * to.x + to.z * to.z);
        if (toLen < 1.0e-6) {
            return true;
        }
        Vec3 look = player.getViewVector(1.0f);
        double lookLen = Math.sqrt(look.x * look.x + look.z * look.z);
        // Looking straight up or down leaves no horizontal look direction, which counts as not
        // facing.
        if (lookLen < 1.0e-6) {
            return false;
        }
        double dot = (look.x * to.x + look.z * to.z) / (lookLen * toLen);
        // 30 degrees gives a cosine of about 0.866, so the horizontal look must be within 30
        // degrees either side of the source.
        return dot >= Math.cos(Math.toRadians(FACING_CONFIRM_DEGREES));
    }

    @Override
    protected void onTick(EventContext ctx) {
        // Nothing runs until onStart has chosen a disc; a start that found no target player
        // therefore never finishes from ticking.
        if (sourcePoint == null || targetPlayerUuid == null || discChosen == null) {
            return;
        }

        ServerLevel level = ctx.level();
        if (level == null) {
            cancel(ctx);
            return;
        }
        Player p = level.getPlayerByUUID(targetPlayerUuid);
        // A target who has left or died cancels the arc rather than finishing it.
        if (!(p instanceof ServerPlayer player) || !player.isAlive()) {
            cancel(ctx);
            return;
        }

        double distSq = player.distanceToSqr(sourcePoint);
        double dist = Math.sqrt(distSq);

        boolean facing = isFacing(player, sourcePoint);
        // A negative startDistance marks the first tick since start. Distance and facing are
        // captured once, and later approach and stare checks compare against them.
        if (startDistance < 0.0) {
            startDistance = dist;
            facingAtStart = facing;
        }
        // lookedAway latches for the rest of the arc; once set, a later stare alone can confirm
        // investigation or cut the record.
        if (!facing) {
            lookedAway = true;
        }
        // Count consecutive staring ticks.
        // Looking away resets the streak so only a sustained stare triggers.
        facingTicks = facing ? facingTicks + 1 : 0;

        // Investigation is only ever set, never cleared, during an arc.
        if (isInvestigated(dist, startDistance, facingAtStart, lookedAway, facingTicks)) {
            this.investigated = true;
        }

        // Facing shut-off: the record is cut off mid-play once the gates hold,
        // and the arc completes as investigated.
        if (shouldCutOff(closePlay, facingAtStart, lookedAway, facingTicks)) {
            this.investigated = true;
            this.cutOff = true;
            stopSound(level);
            this.finished = true;
            return;
        }

        // Player reached the source
        if (dist <= APPROACH_STOP_DISTANCE) {
            stopSound(level);
            this.finished = true;
        }
    }

    /** Stop the long-running music sound for the target player, at most once. */
    private void stopSound(ServerLevel level) {
        if (discChosen == null || soundStopped || level == null) {
            return;
        }
        Player p = level.getPlayerByUUID(targetPlayerUuid);
        if (p instanceof ServerPlayer player) {
            stopSender.send(player, discChosen.value().getLocation(), SoundSource.RECORDS);
        }
        // Marked stopped even if the player is gone, so the stop packet is sent at most once per
        // arc.
        soundStopped = true;
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return finished;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Only an investigated arc earns progression and consumes a play, so ignored arcs leave
        // the play count unchanged and can be retried after the cooldown.
        if (investigated && ctx != null && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
            ctx.persistentState().setPhantomMusicPlays(
                    ctx.persistentState().getPhantomMusicPlays() + 1);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // Cooldown depends on whether the arc was investigated, so cleanup must not reset
        // investigated before this is read.
        return retryCooldownIfUnconfirmed(investigated);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // Stops the sound before discChosen is cleared, because stopSound needs the chosen disc to
        // name the sound. A null context still clears the fields but sends no stop.
        stopSound(ctx != null ? ctx.level() : null);
        sourcePoint = null;
        targetPlayerUuid = null;
        discChosen = null;
        finished = false;
        // Reset after the stop so the next arc can stop its own sound.
        soundStopped = false;
        closePlay = false;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        onComplete(ctx);
    }

    @VisibleForTesting
    public void cleanupForTesting(EventContext ctx) {
        onCleanup(ctx);
    }

    @VisibleForTesting
    public boolean isCompleteForTesting(EventContext ctx) {
        return isComplete(ctx);
    }
}
