package dev.cysario.notanemptyworld.client.hallucination;

import dev.cysario.notanemptyworld.debug.DebugLog;
import dev.cysario.notanemptyworld.network.WatcherHallucinationPayload;
import dev.cysario.notanemptyworld.registry.ModEntities;
import dev.cysario.notanemptyworld.uef.impl.WatcherEntity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Client-only entity driver for the Watcher glitch hallucination.
 * Receives a {@link WatcherHallucinationPayload} from the server,
 * materialises a transient {@link WatcherEntity} flagged as a
 * hallucination, places it at the given position for the given
 * duration, then discards it.
 *
 * <p>Only one Watcher hallucination is active at a time. A second arrival
 * cancels the first by discarding its entity immediately.</p>
 *
 * <p>The class is a {@link Dist#CLIENT}-only {@code @EventBusSubscriber} so
 * the dedicated-server jar never links to a client type.</p>
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class WatcherHallucinationClient {
    /** Distance from the player beyond which we ignore the trigger. */
    public static final double MAX_SHOW_DISTANCE = 48.0;

    /** Synthetic id counter. Negative so it can never collide with server ids. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(-1);

    private static WatcherEntity entity;
    private static ClientLevel level;
    private static int entityId;
    private static long startMillis;
    private static int durationMs;

    private WatcherHallucinationClient() {}

    /**
     * Spawn (or replace) the hallucination. Drops out silently if no level
     * is loaded or the requested position is too far away.
     *
     * @param payload position + yaw + display duration
     */
    public static void show(WatcherHallucinationPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) return;

        // Squared distances avoid a square root; the limit is 48 × 48 = 2304.
        if (mc.player.distanceToSqr(payload.x(), payload.y(), payload.z())
            > MAX_SHOW_DISTANCE * MAX_SHOW_DISTANCE) {
            return;
        }

        // Cancel any prior glitch in flight - one Watcher at a time.
        removeCurrent();

        ClientLevel cl = mc.level;
        WatcherEntity watcher = ModEntities.WATCHER.get().create(cl);
        if (watcher == null) return;

        // The ids go -1, -2, … so they stay apart from the non-negative ids the server assigns.
        int id = NEXT_ID.getAndDecrement();
        watcher.setId(id);
        watcher.setHallucination(true);
        watcher.moveTo(payload.x(), payload.y(), payload.z(), payload.yaw(), 0.0F);
        watcher.setYRot(payload.yaw());
        watcher.setXRot(0.0F);
        watcher.setYHeadRot(payload.yaw());
        watcher.setYBodyRot(payload.yaw());
        // Seed the previous-frame rotations so the first rendered frame
        // does not interpolate from stale values.
        watcher.yRotO = payload.yaw();
        watcher.xRotO = 0.0F;
        watcher.yHeadRotO = payload.yaw();
        watcher.yBodyRotO = payload.yaw();
        // Syncs the previous position with the current one, so the first frame does not
        // interpolate in from the origin.
        watcher.setOldPosAndRot();

        cl.addEntity(watcher);
        DebugLog.client("GLITCH", "watcher hallucination shown at=("
            + payload.x() + ", " + payload.y() + ", " + payload.z()
            + ") duration=" + payload.durationMs() + "ms");

        entity = watcher;
        level = cl;
        entityId = id;
        // Uses wall-clock milliseconds instead of ticks, so expiry also happens while the game is
        // paused.
        startMillis = Util.getMillis();
        durationMs = payload.durationMs();
    }

    /**
     * On every rendered frame, see whether the duration has elapsed; if so,
     * remove the entity. Running on {@link RenderFrameEvent} rather than the
     * world tick lets the watcher disappear on time even when no game ticks
     * run (paused game).
     */
    @SubscribeEvent
    public static void onRenderFramePost(RenderFrameEvent.Post event) {
        if (entity == null) return;
        // A duration of zero or less expires on the first frame after showing.
        if (Util.getMillis() - startMillis < durationMs) return;
        Minecraft mc = Minecraft.getInstance();
        // The stored id belongs to the old level; removing it from the new level could hit an
        // unrelated entity.
        if (mc == null || mc.level != level) {
            // Level swapped out under us; just clear the local refs.
            clear();
            return;
        }
        level.removeEntity(entityId, Entity.RemovalReason.DISCARDED);
        clear();
    }

    private static void removeCurrent() {
        // The entity is removed by its stored id, so the id must stay paired with the level it was
        // added to.
        if (entity != null && level != null) {
            level.removeEntity(entityId, Entity.RemovalReason.DISCARDED);
        }
        clear();
    }

    private static void clear() {
        entity = null;
        level = null;
        entityId = 0;
        startMillis = 0L;
        durationMs = 0;
    }
}
