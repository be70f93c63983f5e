/*
 * Sends one player a version-style text line that carries the secret tunnel site in encoded form,
 * then waits for that client to acknowledge seeing it. canStart stores a randomly chosen living
 * player's UUID, and onStart relies on it: it resolves that player, ensures a tunnel site exists,
 * builds the line and sends it. onTick polls for the acknowledgement, and once it arrives the
 * event completes and adds one point of progression.
 */
package dev.cysario.notanemptyworld.uef.impl;

import dev.cysario.notanemptyworld.network.ModNetwork;
import dev.cysario.notanemptyworld.network.VersionLinePayload;
import dev.cysario.notanemptyworld.uef.api.EventCategory;
import dev.cysario.notanemptyworld.uef.api.EventCondition;
import dev.cysario.notanemptyworld.uef.api.EventConfig;
import dev.cysario.notanemptyworld.uef.api.EventContext;
import dev.cysario.notanemptyworld.uef.api.WorldEvent;
import dev.cysario.notanemptyworld.uef.util.ClientSeenAcks;
import dev.cysario.notanemptyworld.uef.util.EventPlayers;

import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class VersionCoordsEvent extends WorldEvent {
    public static final ResourceLocation EVENT_ID = ResourceLocation.fromNamespaceAndPath(
        "notanemptyworld", "version_coords");
    /**
     * Used as both the minimum and maximum duration, so an unacknowledged run lasts exactly this
     * many ticks.
     */
    public static final int DURATION_TICKS = 6000;

    private UUID targetPlayerUuid;
    /**
     * Set only by the acknowledgement poll; reset at each start, since cleanup leaves it
     * untouched.
     */
    private boolean seen;
    /**
     * Kept after sending so getSentLine can return it.
     */
    private String sentLine;

    public VersionCoordsEvent(EventConfig config) {
        super(config);
    }

    public static EventConfig createDefaultConfig() {
        return new EventConfig(
            EVENT_ID,
            4,
            EventCategory.CONCURRENT,
            18000,
            DURATION_TICKS,
            DURATION_TICKS,
            Optional.of(Level.OVERWORLD),
            1,
            0L,
            List.of(EventCondition.progressionAtLeast(0L))
        );
    }

    /**
     * Builds the sent version line: the current Minecraft version followed by
     * the hex-encoded cipher of the tunnel site, keyed by the player name.
     */
    public static String versionLine(String playerName, BlockPos tunnel) {
        byte[] cipher = StrangeScreenshotCipher.encrypt(
            StrangeScreenshotCipher.plaintextFor(tunnel),
            playerName
        );
        // Produces text like "Minecraft <version>/<hex>", with two hex characters per cipher byte.
        return "Minecraft " + SharedConstants.getCurrentVersion().getName()
            + "/" + HexFormat.of().formatHex(cipher);
    }

    @Override
    public boolean isSpent(EventContext ctx) {
        // Once the tunnel exists, the event stops being offered for good.
        return ctx.persistentState().isSecretTunnelBuilt();
    }

    @Override
    public boolean canStart(EventContext ctx) {
        if (ctx.level() == null) {
            return refuse("level is null");
        }
        if (ctx.persistentState().isSecretTunnelBuilt()) {
            return refuse("the secret tunnel is already built");
        }
        // canStart has a side effect: the first living player in shuffled order becomes the target
        // that onStart reads.
        for (ServerPlayer player : EventPlayers.shuffled(ctx.level(), ctx)) {
            if (player.isAlive()) {
                targetPlayerUuid = player.getUUID();
                return true;
            }
        }
        return refuse("no player");
    }

    @Override
    protected void onStart(EventContext ctx) {
        // The target may have left between canStart and onStart, in which case the event cancels.
        ServerPlayer player = EventPlayers.resolve(ctx.level(), targetPlayerUuid);
        if (player == null) {
            cancel(ctx);
            return;
        }
        // Pick the tunnel site first so the line sent to the target encodes it.
        BlockPos tunnel = SecretTunnelSite.ensureTunnelPos(
            ctx.level(), player, ctx.persistentState(), ctx.random());
        seen = false;
        sentLine = versionLine(player.getGameProfile().getName(), tunnel);
        // Old acknowledgements are cleared before sending so a leftover one cannot mark this line
        // as seen on the first tick.
        ClientSeenAcks.clear(player.getUUID(), EVENT_ID);
        ModNetwork.send(player, new VersionLinePayload(sentLine));
    }

    @Override
    protected void onTick(EventContext ctx) {
        if (targetPlayerUuid != null && ClientSeenAcks.consume(targetPlayerUuid, EVENT_ID)) {
            seen = true;
        }
    }

    @Override
    protected boolean isComplete(EventContext ctx) {
        // Without an acknowledgement the event runs until its fixed duration ends and grants
        // nothing.
        return seen;
    }

    @Override
    protected void onComplete(EventContext ctx) {
        if (seen) {
            ctx.persistentState().addProgression(1L, EVENT_ID);
        }
    }

    @Override
    public OptionalInt cooldownOverrideTicks() {
        // The result depends on whether the line was seen, so a run that was never acknowledged
        // can get a different cooldown.
        return retryCooldownIfUnconfirmed(seen);
    }

    @Override
    protected void onCleanup(EventContext ctx) {
        targetPlayerUuid = null;
    }

    public String getSentLine() { return sentLine; }
}
