package dev.cysario.notanemptyworld.client.sign;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.SignChangedAckPayload;
import dev.cysario.notanemptyworld.network.SignFakePayload;
import dev.cysario.notanemptyworld.uef.util.LineOfSight;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-local changed sign: one line on one side of an existing sign is replaced in the client's
 * level only. Once the player reads that sign the server gets a {@link SignChangedAckPayload}.
 *
 * <p>One sign at a time (a new one replaces the old). Let go on logout and on a dimension change.</p>
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class SignChangedClient {
    /** Row of the sign side that gets the line. */
    public static final int LINE_ROW = 1;
    /** The sign counts as read when looked at from this close ... */
    public static final double READ_DISTANCE = 8.0D;
    /** ... within this angle of the view direction. */
    public static final double READ_ANGLE_DEGREES = 15.0D;

    /** The changed sign not read yet; null while none. */
    private static BlockPos pendingPos;
    /**
     * The dimension the sign was changed in; a tick in any other dimension drops the pending sign.
     */
    private static ResourceKey<Level> dimension;

    private SignChangedClient() {}

    public static void onSignFake(final SignFakePayload payload) {
        final Minecraft mc = Minecraft.getInstance();
        // Without the sign in the client's level there is nothing to change.
        if (mc.level == null || !(mc.level.getBlockEntity(payload.pos()) instanceof SignBlockEntity sign)) return;

        // Only the side the server named is touched; the other side keeps its text.
        final SignText text = payload.front() ? sign.getFrontText() : sign.getBackText();
        // setMessage returns a new SignText, so the result must go back through setText for the
        // sign to show it.
        sign.setText(text.setMessage(LINE_ROW, Component.translatable(payload.lineKey())), payload.front());
        // Overwrites any earlier pending sign, so only the newest one can be acknowledged.
        pendingPos = payload.pos();
        dimension = mc.level.dimension();
        DebugLog.client("FAKE", "sign_changed shown pos=" + payload.pos() + " key=" + payload.lineKey());
    }

    /** Answers the server once the player reads the sign; lets go on a missing level or a dimension change. */
    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        if (pendingPos == null) return;
        final Minecraft mc = Minecraft.getInstance();
        // No ack is sent when letting go this way.
        if (mc.level == null || mc.player == null || !mc.level.dimension().equals(dimension)) {
            clear();
            return;
        }
        // Read means within 8 blocks and within 15 degrees of the view direction, checked once per
        // tick.
        if (LineOfSight.looksAtBlock(mc.level, mc.player, pendingPos, null, READ_ANGLE_DEGREES, READ_DISTANCE)) {
            PacketDistributor.sendToServer(new SignChangedAckPayload(pendingPos));
            // Cleared right after sending, so each sign is acknowledged at most once.
            clear();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        pendingPos = null;
        dimension = null;
    }
}
