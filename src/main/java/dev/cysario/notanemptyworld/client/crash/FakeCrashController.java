/*
 * Runs a client-side fake crash effect. start arms a watchdog and plays an audio burst, client
 * ticks wait a few ticks (a little longer if the burst is not yet playing), and then the frame and
 * audio are frozen and captured. Each later rendered frame raises the glitch step by elapsed
 * progress, draws a jittering text overlay and steps the audio stutter until the duration passes.
 * The flags running, frozen and restored are shared with the watchdog thread, and every exit path
 * funnels into one restore that runs once per start.
 */
package dev.cysario.notanemptyworld.client.crash;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.cysario.notanemptyworld.NotanEmptyWorld;
import dev.cysario.notanemptyworld.client.render.RenderStateGuard;
import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Every static handler below forwards to the single INSTANCE, so there is only one effect state
 * per client.
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class FakeCrashController {

    /**
     * Counted in client ticks: capture happens on the fourth tick after start at the earliest.
     */
    public static final int BURST_TICK_DELAY = 3;
    /**
     * Extra ticks allowed for the burst to start playing, so capture runs no later than the ninth
     * tick after start.
     */
    public static final int MAX_BURST_WAIT_TICKS = 5;

    private static final FakeCrashController INSTANCE = new FakeCrashController();

    public static FakeCrashController getInstance() {
        return INSTANCE;
    }

    /**
     * running spans the whole effect from start to restore, while frozen is set only once the
     * frame has been captured.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Starts true so that restore before any start is a no-op; start clears it, and the
     * compareAndSet in restoreInternal lets exactly one caller perform the teardown.
     */
    private final AtomicBoolean restored = new AtomicBoolean(true);
    private final AtomicBoolean frozen = new AtomicBoolean(false);

    private final FakeCrashWatchdog watchdog;
    private final FrozenFrameRenderer frameRenderer;
    private final CrashAudioStutterer audioStutterer;
    private final CrashInputSuppressor inputSuppressor;

    /**
     * Posts work to the client main thread through mc.tell; without a Minecraft instance the task
     * is dropped.
     */
    private Consumer<Runnable> taskQueue = task -> {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            mc.tell(task);
        }
    };

    private BooleanSupplier singleplayerCheck = () -> {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.hasSingleplayerServer();
    };

    private boolean terminateRequested;
    /**
     * Used both as the divisor for glitch progress and as the end time measured from the freeze,
     * not from start.
     */
    private int durationMs = WindowRampMath.DEFAULT_DURATION_MS;
    private long startNanos;
    private int ticksUntilCapture;
    private int extraWaitTicks;
    private int capturedSourceCount;
    private Consumer<String> chatSink = msg -> {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.gui != null && mc.gui.getChat() != null) {
                mc.gui.getChat().addMessage(Component.literal(msg));
            }
        } catch (Throwable ignored) {}
    };
    private Consumer<String> logSink = msg -> NotanEmptyWorld.LOGGER.debug(msg);
    /**
     * Ranges from 0 to 3, only rises during a run, and is reset on freeze and on restore.
     */
    private int currentGlitchStep = 0;
    private CrashTextState textState;
    /**
     * Kept separate from the per-freeze seed, so the live overlay plan changes every frame while
     * the captured frame and text state are reproducible from freezeSeed.
     */
    private final Random liveRandom = new Random();

    public CrashTextState getTextState() {
        return textState;
    }

    @VisibleForTesting
    public void setTextStateForTesting(CrashTextState textState) {
        this.textState = textState;
    }

    FakeCrashController() {
        this(
                new FakeCrashWatchdog(),
                new FrozenFrameRenderer(),
                new CrashAudioStutterer(),
                new CrashInputSuppressor()
        );
    }

    FakeCrashController(FakeCrashWatchdog watchdog) {
        this(
                watchdog,
                new FrozenFrameRenderer(),
                new CrashAudioStutterer(),
                new CrashInputSuppressor()
        );
    }

    FakeCrashController(
            FakeCrashWatchdog watchdog,
            FrozenFrameRenderer frameRenderer,
            CrashAudioStutterer audioStutterer,
            CrashInputSuppressor inputSuppressor
    ) {
        this.watchdog = watchdog;
        this.frameRenderer = frameRenderer;
        this.audioStutterer = audioStutterer;
        this.inputSuppressor = inputSuppressor;
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean isFrozen() {
        return frozen.get();
    }

    public AudioStateSnapshot getSnapshot() {
        return audioStutterer.getSnapshot();
    }

    public FakeCrashWatchdog getWatchdog() {
        return watchdog;
    }

    public CrashAudioStutterer getAudioStutterer() {
        return audioStutterer;
    }

    public int getTicksUntilCapture() {
        return ticksUntilCapture;
    }

    public int getExtraWaitTicks() {
        return extraWaitTicks;
    }

    public int getCapturedSourceCount() {
        return capturedSourceCount;
    }

    /**
     * Returns false when the effect is disabled in config or a run is already active; synchronized
     * together with the compareAndSet, it stops two callers from both arming a run.
     */
    public synchronized boolean start(int requestedDurationMs, boolean terminate) {
        if (!ClientConfig.crashEffectEnabled()) {
            return false;
        }
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        restored.set(false);
        frozen.set(false);
        terminateRequested = terminate;
        // A requested duration of zero or less falls back to the default.
        durationMs = requestedDurationMs > 0 ? requestedDurationMs : WindowRampMath.DEFAULT_DURATION_MS;
        ticksUntilCapture = BURST_TICK_DELAY;
        extraWaitTicks = 0;
        capturedSourceCount = 0;

        DebugLog.client("GLITCH", "fake crash start duration=" + durationMs + "ms terminate=" + terminateRequested);

        // Hard deadline past the effect's own end, so state is restored even if frames stop arriving
        long watchdogDeadline = durationMs + 500L + 400L;
        watchdog.schedule(watchdogDeadline, this::watchdogRestore);
        audioStutterer.playBurst();
        return true;
    }

    public synchronized boolean start(int requestedDurationMs) {
        return start(requestedDurationMs, false);
    }

    /**
     * Called once per client tick. Example: ticks 1 to 3 count ticksUntilCapture from 3 down to 0.
     * If the burst exists but is not playing, ticks 4 to 8 raise extraWaitTicks to 5, and tick 9
     * logs the warning and captures.
     */
    public void tick() {
        if (!running.get() || frozen.get()) {
            return;
        }
        if (ticksUntilCapture > 0) {
            ticksUntilCapture--;
            return;
        }
        if (audioStutterer.hasBurst() && !audioStutterer.isBurstPlaying()) {
            if (extraWaitTicks < MAX_BURST_WAIT_TICKS) {
                extraWaitTicks++;
                return;
            }
            NotanEmptyWorld.LOGGER.warn(
                    "Crash burst sound did not enter AL_PLAYING within timeout, proceeding with capture");
        }
        performFreezeAndCapture();
    }

    /**
     * Can also be called directly; the frozen compareAndSet turns repeated calls, or calls after
     * restore, into no-ops.
     */
    public synchronized void performFreezeAndCapture() {
        if (!running.get() || !frozen.compareAndSet(false, true)) {
            return;
        }
        currentGlitchStep = 0;
        long freezeSeed = ThreadLocalRandom.current().nextLong();
        // startNanos is the zero point for elapsed time in onRenderFramePost, so the duration is
        // measured from this freeze.
        startNanos = System.nanoTime();
        textState = new CrashTextState(freezeSeed);
        frameRenderer.capture(new Random(freezeSeed), textState);
        audioStutterer.start(startNanos);
        // restoreAndAbort is the failure callback, so an audio capture error ends the whole effect
        // rather than leaving it frozen.
        audioStutterer.captureAudio(this::restoreAndAbort);
    }

    public void restore() {
        restoreInternal(true);
    }

    /**
     * report is false only on the terminate path, which skips the completion message.
     */
    private void restoreInternal(boolean report) {
        if (!restored.compareAndSet(false, true)) {
            return;
        }
        currentGlitchStep = 0;
        textState = null;
        watchdog.cancel();
        // Source count is read before the audio stutterer's restore runs, and the completion
        // report uses this stored value.
        capturedSourceCount = audioStutterer.getSnapshot().size();
        frameRenderer.restore();
        audioStutterer.restore();
        inputSuppressor.restore();
        // The flags are cleared last, so tick and frame handlers keep skipping or tearing down
        // until the other parts are restored, and a new start cannot begin earlier.
        frozen.set(false);
        running.set(false);
        if (report) {
            reportCompletion();
        }
    }

    /**
     * Terminates only if terminate was requested at start, the config allows it and a singleplayer
     * server is present. State is restored first without a report, then the assertion task is
     * queued on the main thread.
     */
    public void completeNormally() {
        boolean shouldTerminate = terminateRequested && ClientConfig.terminateOnCrash()
                && singleplayerCheck.getAsBoolean();
        if (shouldTerminate) {
            restoreInternal(false);
            String message = RenderStateGuard.generateMessage();
            taskQueue.accept(RenderStateGuard.createAssertionTask(message));
        } else {
            restore();
        }
    }

    @VisibleForTesting
    public void setTaskQueueForTesting(Consumer<Runnable> queue) {
        // Passing null reinstalls the default main-thread queue; the other test setters below
        // follow the same rule.
        this.taskQueue = queue != null ? queue : task -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                mc.tell(task);
            }
        };
    }

    @VisibleForTesting
    public void setSingleplayerCheckForTesting(BooleanSupplier check) {
        this.singleplayerCheck = check != null ? check : () -> {
            Minecraft mc = Minecraft.getInstance();
            return mc != null && mc.hasSingleplayerServer();
        };
    }

    @VisibleForTesting
    public void setChatSinkForTesting(Consumer<String> sink) {
        this.chatSink = sink != null ? sink : msg -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.gui != null && mc.gui.getChat() != null) {
                    mc.gui.getChat().addMessage(Component.literal(msg));
                }
            } catch (Throwable ignored) {}
        };
    }

    @VisibleForTesting
    public void setLogSinkForTesting(Consumer<String> sink) {
        this.logSink = sink != null ? sink : msg -> NotanEmptyWorld.LOGGER.debug(msg);
    }

    private void restoreAndAbort() {
        NotanEmptyWorld.LOGGER.warn("Error during fake crash OpenAL execution, restoring audio immediately");
        restore();
    }

    private void watchdogRestore() {
        NotanEmptyWorld.LOGGER.warn("Fake crash watchdog hard deadline reached, restoring state unconditionally");
        restore();
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the user's locale; for example, 4
     * sources and 12.5 ms print as "Captured sources: 4. Lowest stutter window: 12.50 ms".
     */
    public static String formatCompletionMessage(int capturedSources, double lowestWindowMs) {
        double hz = WindowRampMath.computeFrequency(lowestWindowMs);
        return String.format(Locale.ROOT,
                "[UEF] Fake crash complete. Captured sources: %d. Lowest stutter window: %.2f ms (%.1f Hz).",
                capturedSources, lowestWindowMs, hz);
    }

    /**
     * Runs at the end of restoreInternal, after the other parts are restored; the message goes
     * first to the debug log and then to chat.
     */
    private void reportCompletion() {
        int captured = capturedSourceCount;
        double lowest = audioStutterer.getLowestAchievedWindowMs();
        String msg = formatCompletionMessage(captured, lowest);
        logSink.accept(msg);
        chatSink.accept(msg);
    }

    void renderFrame(double elapsedMs, Minecraft mc) {
        double progress = elapsedMs / (double) durationMs;
        // Example: with durationMs 3000, 1200 ms gives progress 0.4 and step 1, and 2500 ms gives
        // 0.83 and step 3.
        int targetStep = progress >= 0.80d ? 3
                : progress >= 0.60d ? 2
                : progress >= 0.35d ? 1
                : 0;

        // Each step in between is applied in order, so a long frame that jumps from step 0 to 3
        // still runs steps 1 and 2.
        while (currentGlitchStep < targetStep) {
            currentGlitchStep++;
            frameRenderer.applyGlitchStep(currentGlitchStep);
        }

        frameRenderer.render(mc);

        CrashTextState state = this.textState;
        // The text overlay appears only from step 1, that is from 35 percent of the duration
        // onward.
        if (currentGlitchStep >= 1 && state != null
                && mc != null && mc.getWindow() != null && mc.font != null) {
            try {
                String line = state.getChosenLine();
                int bakedScale = FrozenFrameRenderer.computeBakedScale(mc.getWindow().getHeight());
                LiveCrashPlan plan = LiveCrashPlan.create(
                    currentGlitchStep, liveRandom, line.length(), bakedScale);
                if (plan.isVisible()) {
                    RenderTarget target = mc.getMainRenderTarget();
                    target.bindWrite(true);
                    int guiScaledWidth = mc.getWindow().getGuiScaledWidth();
                    int guiScaledHeight = mc.getWindow().getGuiScaledHeight();
                    float guiFarPlane = ClientHooks.getGuiFarPlane();
                    // A GUI-space orthographic projection is set up so GuiGraphics coordinates map
                    // to scaled window pixels, independent of the world projection left by the
                    // frame.
                    Matrix4f matrix4f = new Matrix4f().setOrtho(0.0F, (float)guiScaledWidth, (float)guiScaledHeight, 0.0F, 1000.0F, guiFarPlane);
                    RenderSystem.setProjectionMatrix(matrix4f, VertexSorting.ORTHOGRAPHIC_Z);
                    Matrix4fStack matrix4fstack = RenderSystem.getModelViewStack();
                    matrix4fstack.pushMatrix();
                    try {
                        matrix4fstack.translation(0.0F, 0.0F, 10000.0F - guiFarPlane);
                        RenderSystem.applyModelViewMatrix();
                        RenderSystem.disableDepthTest();
                        RenderSystem.enableBlend();
                        RenderSystem.defaultBlendFunc();
                        GuiGraphics guigraphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
                        int fontLineWidth = mc.font.width(line);
                        int totalLineWidthPx = fontLineWidth * bakedScale;
                        int windowWidth = mc.getWindow().getWidth();
                        int windowHeight = mc.getWindow().getHeight();
                        double guiScale = mc.getWindow().getGuiScale();
                        // Centering uses raw window pixels: a 1920-wide window with a 100-pixel
                        // line at bakedScale 3 gives (1920 - 300) / 2 = 810 plus jitter. At
                        // guiScale 2 this becomes 405 GUI units with a pose scale of 1.5.
                        int anchorX = (windowWidth - totalLineWidthPx) / 2 + plan.getJitterX();
                        int anchorY = (windowHeight - 7 * bakedScale) / 2 + plan.getJitterY();
                        float anchorXGui = (float) (anchorX / guiScale);
                        float anchorYGui = (float) (anchorY / guiScale);
                        float poseScale = (float) (bakedScale / guiScale);
                        MutableComponent comp = Component.empty();
                        // One component per character lets the plan give individual positions the
                        // randomised-glyph style.
                        for (int i = 0; i < line.length(); i++) {
                            char c = line.charAt(i);
                            String s = String.valueOf(c);
                            if (plan.isScrambled(i)) {
                                comp.append(Component.literal(s).withStyle((style) -> style.withObfuscated(true)));
                            } else {
                                comp.append(Component.literal(s));
                            }
                        }
                        int gOffX = plan.getGhostOffsetX();
                        int gOffY = plan.getGhostOffsetY();
                        guigraphics.pose().pushPose();
                        guigraphics.pose().translate(anchorXGui, anchorYGui, 0.0F);
                        guigraphics.pose().scale(poseScale, poseScale, 1.0F);
                        // The two translucent copies, offset in opposite directions, are drawn
                        // before the opaque main line so the main line stays on top.
                        guigraphics.drawString(mc.font, comp, -gOffX, -gOffY, 0x60FF0000, false);
                        guigraphics.drawString(mc.font, comp, gOffX, gOffY, 0x6000FFFF, false);
                        guigraphics.drawString(mc.font, comp, 0, 0, 0xFFFF0000, false);
                        guigraphics.pose().popPose();
                        guigraphics.flush();
                    } finally {
                        matrix4fstack.popMatrix();
                        RenderSystem.applyModelViewMatrix();
                        RenderSystem.disableBlend();
                        target.unbindWrite();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // The audio stutter advances on every frozen frame, whether or not the overlay was drawn.
        audioStutterer.stepAudio(elapsedMs, durationMs, this::restoreAndAbort);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        INSTANCE.tick();
    }

    @SubscribeEvent
    public static void onRenderFramePost(RenderFrameEvent.Post event) {
        FakeCrashController controller = INSTANCE;
        if (!controller.running.get()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // A closing window restores at once, so audio and input are never left altered while the
        // game shuts down.
        if (mc != null && mc.getWindow() != null && mc.getWindow().shouldClose()) {
            controller.restore();
            return;
        }
        // While running but not yet frozen, the tick countdown is still in progress and frames
        // render normally.
        if (!controller.frozen.get()) {
            return;
        }
        long now = System.nanoTime();
        double elapsedMs = (now - controller.startNanos) / 1_000_000.0;
        if (elapsedMs >= controller.durationMs) {
            controller.completeNormally();
            return;
        }
        controller.renderFrame(elapsedMs, mc);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (INSTANCE.running.get()) {
            INSTANCE.restore();
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (INSTANCE.running.get()) {
            INSTANCE.restore();
        }
    }
}
