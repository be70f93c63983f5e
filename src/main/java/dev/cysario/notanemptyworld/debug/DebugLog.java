/*
 * Writes tagged debug lines to the mod logger, each carrying a game time and, when one is known, a
 * player name. Every method that writes first checks the common config's debug flag and returns
 * early when it is off, so no formatting or world queries happen in normal play. Sound lines
 * combine packet or event data with the listener's eye distance and the perceived loudness from
 * the footsteps event. Event start lines take a snapshot of the first allowed player's
 * surroundings. An unknown game time is carried as a sentinel and printed as a dash.
 */
package dev.cysario.notanemptyworld.debug;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.logging.LogUtils;

import dev.cysario.notanemptyworld.config.CommonConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.impl.FootstepsEvent;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class DebugLog {
    public static final String PREFIX = "[NAEW-DEBUG]";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This sentinel marks an unknown game time, and timeText prints it as a dash.
     */
    private static final long UNKNOWN_TIME = Long.MIN_VALUE;

    private DebugLog() {
    }

    public static boolean isEnabled() {
        return CommonConfig.debugLogging();
    }

    public static void log(long gameTime, String player, String category, String message) {
        if (!isEnabled()) {
            return;
        }
        // playerText adds its own trailing space, so a line without a player has no gap, as in
        // "[NAEW-DEBUG] t=120 CONFIG: x" versus "[NAEW-DEBUG] t=120 player=p1 CONFIG: x".
        LOGGER.info("{} t={} {}{}: {}", PREFIX, timeText(gameTime), playerText(player), category, message);
    }

    public static void log(String category, String message) {
        // Passing the sentinel and a null player produces a line such as "t=- CATEGORY: message".
        log(UNKNOWN_TIME, null, category, message);
    }

    public static void log(EventContext ctx, String category, String message) {
        // Checking here as well skips the player lookup when logging is off.
        if (!isEnabled()) {
            return;
        }
        log(ctx != null ? ctx.gameTime() : UNKNOWN_TIME, firstPlayerName(ctx), category, message);
    }

    public static String firstPlayerName(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            return null;
        }
        // Returns the name of whichever player the level lists first, without the allowsPlayer
        // filter that firstPlayer applies.
        for (ServerPlayer player : ctx.level().players()) {
            return playerName(player);
        }
        return null;
    }

    public static String playerName(Player player) {
        if (player == null) {
            return null;
        }
        // Any failure while resolving the name yields null, which playerText renders as no player
        // field.
        try {
            return player.getName().getString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void sound(Player player, ClientboundSoundPacket packet) {
        if (!isEnabled() || player == null || packet == null) {
            return;
        }
        Vec3 pos = new Vec3(packet.getX(), packet.getY(), packet.getZ());
        // The packet's sound is a holder, so it is unwrapped to the sound event to get its
        // location.
        soundLine(player, packet.getSound().value().getLocation(), pos, packet.getVolume(), packet.getSource());
    }

    public static void sound(Player player, SoundEvent sound, SoundSource source, Vec3 pos, float volume) {
        if (!isEnabled() || player == null || sound == null || pos == null) {
            return;
        }
        soundLine(player, sound.getLocation(), pos, volume, source);
    }

    public static void nonPositionalSound(Player player, ResourceLocation id, SoundSource source, float volume) {
        if (!isEnabled() || player == null || id == null) {
            return;
        }
        long gameTime = player.level() != null ? player.level().getGameTime() : UNKNOWN_TIME;
        // A non-positional sound has no distance, so loudness is just the volume capped at 1: a
        // volume of 1.5 logs vol=1.5 but loudness=1.00.
        float loudness = Math.min(volume, 1.0F);
        LOGGER.info("{} t={} {}SOUND: id={} pos=non-positional eyeDist=- vol={} source={} loudness={}", PREFIX, timeText(gameTime), playerText(playerName(player)), id, volume, source, fmt(loudness));
    }

    public static void worldChange(ServerLevel level, Player player, String action, BlockPos pos, String guard) {
        if (!isEnabled() || pos == null) {
            return;
        }
        // A null level only loses the time, and a null player only loses the name field.
        long gameTime = level != null ? level.getGameTime() : UNKNOWN_TIME;
        LOGGER.info("{} t={} {}WORLD: action={} pos=({}, {}, {}) guard={}", PREFIX, timeText(gameTime), playerText(playerName(player)), action, pos.getX(), pos.getY(), pos.getZ(), guard);
    }

    public static void perception(Player player, String what, String state) {
        if (!isEnabled() || player == null) {
            return;
        }
        long gameTime = player.level() != null ? player.level().getGameTime() : UNKNOWN_TIME;
        LOGGER.info("{} t={} {}PERCEPTION: {} -> {}", PREFIX, timeText(gameTime), playerText(playerName(player)), what, state);
    }

    public static void client(String category, String message) {
        if (!isEnabled()) {
            return;
        }
        // Client lines take their time from the client's current level and have no player field.
        long gameTime = clientGameTime();
        LOGGER.info("{} t={} CLIENT {}: {}", PREFIX, timeText(gameTime), category, message);
    }

    public static boolean marker() {
        if (!isEnabled()) {
            return false;
        }
        LOGGER.info(markerLine());
        // The result tells the caller whether a mark line was actually written.
        return true;
    }

    @VisibleForTesting
    public static String markerLine() {
        return PREFIX + " t=" + timeText(clientGameTime()) + " MARK: player noticed something";
    }

    public static void eventStart(EventContext ctx, ResourceLocation id, String category, int plannedTicks) {
        if (!isEnabled()) {
            return;
        }
        // The message is built only after the enabled check, because building it queries the
        // world.
        log(ctx, "EVENT", eventStartMessage(ctx, id, category, plannedTicks));
    }

    @VisibleForTesting
    public static String eventStartMessage(EventContext ctx, ResourceLocation id, String category, int plannedTicks) {
        StringBuilder message = new StringBuilder();
        message.append("start ").append(id)
                .append(" category=").append(category)
                .append(" planned=").append(plannedTicks).append('t');

        ServerPlayer player = firstPlayer(ctx);
        ServerLevel level = ctx != null ? ctx.level() : null;
        // With no allowed player or no level, every snapshot field is n/a and the reason is
        // no-player.
        if (player == null || level == null) {
            message.append(" pos=n/a surface=n/a dayTime=n/a moving=n/a mobs16=n/a rain=n/a quiet=n/a quietReason=no-player");
            return message.toString();
        }

        Vec3 pos = player.position();
        Vec3 velocity = player.getDeltaMovement();
        // The refusal is computed once and used twice: quiet is true only when it is NONE, and its
        // description is logged as the reason.
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player);
        message.append(" pos=(").append(fmt(pos.x)).append(", ").append(fmt(pos.y)).append(", ").append(fmt(pos.z)).append(')')
                .append(" surface=").append(level.canSeeSky(player.blockPosition()))
                .append(" dayTime=").append(level.getDayTime() % 24000L)
                .append(" moving=").append(FootstepsEvent.isMoving(velocity.x, velocity.z))
                .append(" mobs16=").append(countNearbyLiving(level, player))
                .append(" rain=").append(level.isRaining() || level.isThundering())
                .append(" quiet=").append(quiet == FootstepsEvent.QuietRefusal.NONE)
                .append(" quietReason=").append(quiet.describe());
        return message.toString();
    }

    public static ServerPlayer firstPlayer(EventContext ctx) {
        if (ctx == null || ctx.level() == null) {
            return null;
        }
        for (ServerPlayer player : ctx.level().players()) {
            // Skips players the context does not allow, so the snapshot describes a player the
            // context allows.
            if (ctx.allowsPlayer(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    private static int countNearbyLiving(ServerLevel level, Player player) {
        Vec3 pos = player.position();
        // The box is a 32-block cube centred on the player, reaching 16 blocks along each axis.
        // The player is passed as the excluded entity, and the predicate also drops other players
        // and dead entities.
        AABB box = new AABB(
                pos.x - 16.0, pos.y - 16.0, pos.z - 16.0,
                pos.x + 16.0, pos.y + 16.0, pos.z + 16.0
        );
        return level.getEntities(player, box,
                entity -> entity instanceof LivingEntity
                        && !(entity instanceof Player)
                        && entity.isAlive()
        ).size();
    }

    private static void soundLine(Player player, ResourceLocation id, Vec3 pos, float volume, SoundSource source) {
        // Distance is measured to the eye position, and perceivedLoudness scales the raw volume by
        // it.
        double distance = pos.distanceTo(player.getEyePosition());
        float loudness = FootstepsEvent.perceivedLoudness(volume, distance);
        long gameTime = player.level() != null ? player.level().getGameTime() : UNKNOWN_TIME;
        LOGGER.info("{} t={} {}SOUND: id={} pos=({}, {}, {}) eyeDist={} vol={} source={} loudness={}", PREFIX, timeText(gameTime), playerText(playerName(player)), id, fmt(pos.x), fmt(pos.y), fmt(pos.z), fmt(distance), volume, source, fmt(loudness));
    }

    private static long clientGameTime() {
        // Any failure while reading the client state yields the sentinel instead of propagating.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) {
                return UNKNOWN_TIME;
            }
            return minecraft.level.getGameTime();
        } catch (Throwable ignored) {
            return UNKNOWN_TIME;
        }
    }

    private static String timeText(long gameTime) {
        return gameTime == UNKNOWN_TIME ? "-" : Long.toString(gameTime);
    }

    private static String playerText(String player) {
        return player == null || player.isBlank() ? "" : "player=" + player + " ";
    }

    private static String fmt(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale, so 3.14159
        // prints as "3.14".
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
