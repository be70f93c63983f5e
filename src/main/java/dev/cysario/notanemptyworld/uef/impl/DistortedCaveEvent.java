/*
 * Plays a distorted cave sound to one living player who passes FootstepsEvent's quiet check, and
 * holds the event for 380 ticks. canStart either rechecks a preset target or walks the players in
 * EventPlayers order and keeps the first living one that is quiet. onStart uses that player, or
 * picks a random living player, sends the sound and sets soundPlayed. onTick cancels if the target
 * goes missing or dies, and isComplete never reports completion. soundPlayed decides progression
 * in onComplete and is fed into the cooldown override.
 */
package dev.cysario.notanemptyworld.uef.impl;

import com.google.common.annotations.VisibleForTesting;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.registry.ModSounds;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class DistortedCaveEvent extends WorldEvent {

    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath("notanemptyworld", "distorted_cave");

    public static final int LONGEST_CLIP_TICKS = 368;
    /**
     * Twelve ticks longer than LONGEST_CLIP_TICKS, which is 368.
     */
    public static final int DURATION_TICKS = 380;
    public static final int COOLDOWN_TICKS = 48000;
    public static final int WEIGHT = 5;
    /**
     * The source and volume are passed to DebugLog.nonPositionalSound when the sound is logged.
     */
    public static final SoundSource DISTORTED_CAVE_SOURCE = SoundSource.AMBIENT;
    public static final float DISTORTED_CAVE_VOLUME = 0.35F;
    public static final float DISTORTED_CAVE_PITCH = 1.0F;

    @FunctionalInterface
    public interface CaveNoiseSender {
        void send(ServerPlayer player);
    }

    /**
     * The static sendCaveNoise helpers always use this default, never an instance's test sender.
     */
    private static final CaveNoiseSender DEFAULT_CAVE_NOISE_SENDER = ModNetwork::sendDistortedCave;

    private UUID targetPlayerUuid;
    private boolean soundPlayed;
    private FootstepsEvent.QuietRefusal quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    private CaveNoiseSender caveNoiseSender = DEFAULT_CAVE_NOISE_SENDER;

    public DistortedCaveEvent(EventConfig config) {
        super(config);
    }

    @VisibleForTesting
    public void setCaveNoiseSenderForTesting(CaveNoiseSender sender) {
        this.caveNoiseSender = sender != null ? sender : DEFAULT_CAVE_NOISE_SENDER;
    }

    public static void sendCaveNoise(ServerPlayer player) {
        sendCaveNoise(player, EVENT_ID);
    }

    /**
     * Sends the sound, then records it through FootstepsEvent under ownerId, so other events can
     * credit the sound to themselves.
     */
    public static void sendCaveNoise(ServerPlayer player, ResourceLocation ownerId) {
        DEFAULT_CAVE_NOISE_SENDER.send(player);
        FootstepsEvent.markModSoundPlayed(player, ownerId);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
                EVENT_ID,
                WEIGHT,
                EventCategory.EXCLUSIVE,
                COOLDOWN_TICKS,
                DURATION_TICKS,
                DURATION_TICKS,
                Optional.of(Level.OVERWORLD),
                1,
                0L,
                List.of(EventCondition.progressionBetweenUntilFinale(0L, 10L))
        );
    }

    @Override
    public boolean blocksOtherEvents() {
        return true;
    }

    @Override
    public boolean comesFromBelow() {
        return true;
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx.level() == null) {
            return false;
        }
        // A preset target that is missing or dead is refused without updating quietRefusal.
        if (targetPlayerUuid != null) {
            Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
            if (player == null || !player.isAlive()) {
                return false;
            }
            return evaluateQuiet(player);
        }
        // When no player failed the quiet check, for example because none was alive, quietRefusal
        // is cleared so the failure reason falls back to the superclass. Otherwise it keeps the
        // refusal of the last player checked.
        boolean sawQuietRefusal = false;
        for (Player player : EventPlayers.of(ctx.level(), ctx)) {
            if (!player.isAlive()) {
                continue;
            }
            if (!evaluateQuiet(player)) {
                sawQuietRefusal = true;
                continue;
            }
            // The chosen UUID is stored so that onStart targets this same player.
            targetPlayerUuid = player.getUUID();
            return true;
        }
        if (!sawQuietRefusal) {
            quietRefusal = FootstepsEvent.QuietRefusal.NONE;
        }
        return false;
    }

    private boolean evaluateQuiet(Player player) {
        FootstepsEvent.QuietRefusal quiet = FootstepsEvent.quietRefusal(player, EVENT_ID);
        // Each call overwrites quietRefusal, including with NONE on success.
        quietRefusal = quiet;
        return quiet == FootstepsEvent.QuietRefusal.NONE;
    }

    @Override
    public String getCanStartFailureReason() {
        if (quietRefusal != FootstepsEvent.QuietRefusal.NONE) {
            return "not quiet: " + quietRefusal.describe();
        }
        return super.getCanStartFailureReason();
    }

    @Override
    protected void onStart(EventContext ctx) {
        ServerLevel level = ctx.level();
        if (level == null) {
            // Throws instead of calling cancel, unlike onTick.
            throw new IllegalStateException("Cannot start DistortedCaveEvent without level");
        }
        soundPlayed = false;
        ServerPlayer target = null;
        if (targetPlayerUuid != null && level.getPlayerByUUID(targetPlayerUuid) instanceof ServerPlayer serverPlayer) {
            target = serverPlayer;
        }
        // This fallback picks a random living player without applying the quiet check.
        if (target == null) {
            List<ServerPlayer> living = new ArrayList<>();
            for (ServerPlayer p : EventPlayers.of(level, ctx)) {
                if (p.isAlive()) {
                    living.add(p);
                }
            }
            if (!living.isEmpty()) {
                target = living.get(ctx.random().nextInt(living.size()));
            }
        }
        if (target == null) {
            throw new IllegalStateException("No living player available for DistortedCaveEvent");
        }
        targetPlayerUuid = target.getUUID();
        caveNoiseSender.send(target);
        DebugLog.nonPositionalSound(target, ModSounds.DISTORTED_CAVE.getId(), DISTORTED_CAVE_SOURCE, DISTORTED_CAVE_VOLUME);
        // Set only after the send returns, so a sender that throws leaves it false.
        soundPlayed = true;
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (ctx.level() == null || targetPlayerUuid == null) {
            cancel(ctx);
            return;
        }
        Player player = ctx.level().getPlayerByUUID(targetPlayerUuid);
        if (player == null || !player.isAlive()) {
            // A missing or dead target cancels the run; otherwise it continues, because isComplete
            // never returns true.
            cancel(ctx);
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        return false;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        // Progression is granted only when the sound was actually sent.
        if (soundPlayed && ctx.persistentState() != null) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        return retryCooldownIfUnconfirmed(soundPlayed);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        // targetPlayerUuid is cleared here, so the next canStart picks from all players again.
        targetPlayerUuid = null;
        // soundPlayed is kept here for cooldownOverrideTicks and the accessors; onStart resets it.
        quietRefusal = FootstepsEvent.QuietRefusal.NONE;
    }

    public UUID getTargetPlayerUuid() {
        return targetPlayerUuid;
    }

    @VisibleForTesting
    public void setTargetPlayerForTesting(UUID uuid) {
        this.targetPlayerUuid = uuid;
    }

    public boolean isSoundPlayed() {
        return soundPlayed;
    }

    @VisibleForTesting
    public void setSoundPlayedForTesting(boolean played) {
        this.soundPlayed = played;
    }

    @VisibleForTesting
    public void completeForTesting(EventContext ctx) {
        // Exposes the protected onComplete so tests can check the progression grant directly.
        onComplete(ctx);
    }
}
