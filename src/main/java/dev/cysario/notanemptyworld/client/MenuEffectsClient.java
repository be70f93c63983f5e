package dev.cysario.notanemptyworld.client;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.debug.DebugLog;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Quietly wrong things about the title screen. Every change is client-side
 * and cosmetic: the screen works exactly as it always did.
 *
 * <p><b>Creepy splash</b>: on about half of the opens of the menu, the splash
 * is swapped for one of twenty lines ({@code splashes.notanemptyworld.
 * creepy.N}).</p>
 *
 * <p><b>Menu whispers</b>: while the menu is open, every 20-40 seconds a
 * message — one of the whisper lines or the player's own username — appears
 * at a random spot for two to five frames.</p>
 *
 * <p><b>Glitched quit button</b>: every 15-40 seconds the Quit button's text
 * is replaced by a jittering glitch line for two to four frames.</p>
 */
public final class MenuEffectsClient {

    /** How many creepy splash lines exist ({@code splashes.notanemptyworld.creepy.N}). */
    public static final int CREEPY_SPLASH_COUNT = 20;

    /** Chance that a menu open gets the creepy splash. */
    public static final float CREEPY_SPLASH_CHANCE = 0.50f;

    /** How many quit glitch lines exist ({@code menu.notanemptyworld.quit_glitch.N}). */
    public static final int QUIT_GLITCH_COUNT = 4;

    /** How many whisper lines exist ({@code menu.notanemptyworld.whisper.N}). */
    public static final int WHISPER_COUNT = 4;

    /** Background dim, ARGB at about 70% opacity. */
    public static final int BACKGROUND_DIM_COLOR = 0xB3000000;
    private static final String QUIT_KEY = "menu.quit";

    /** Time between quit glitch events. */
    public static final long QUIT_GLITCH_MIN_MS = 15_000;
    public static final long QUIT_GLITCH_MAX_MS = 40_000;

    /** Glitched frames per event. */
    public static final int QUIT_GLITCH_MIN_FRAMES = 2;
    public static final int QUIT_GLITCH_MAX_FRAMES = 4;

    public static final long WHISPER_MIN_MS = 20_000;
    public static final long WHISPER_MAX_MS = 40_000;
    public static final int WHISPER_MIN_FRAMES = 2;
    public static final int WHISPER_MAX_FRAMES = 5;

    private static final RandomSource RANDOM = RandomSource.create();

    /** The screen the random state was rolled for: a fresh title screen
     *  re-rolls everything, re-initialising the same one does not. */
    private static TitleScreen activeScreen = null;

    /** The quit button found on the active screen, glitched per event. */
    private static Button quitButton = null;
    private static Component quitOriginalMessage = null;
    private static Component quitGlitchText = null;
    private static int quitGlitchFrames = 0;
    private static long nextQuitGlitchAt = 0;

    private static Component whisperText = null;
    private static int whisperFrames = 0;
    private static int whisperX = 0;
    private static int whisperY = 0;
    private static long nextWhisperAt = 0;

    private MenuEffectsClient() {
    }

    /**
     * Any Throwable is swallowed, so a failure here never stops the title screen opening.
     */
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        try {
            if (!ClientConfig.menuEffects()) {
                return;
            }
            if (!(event.getScreen() instanceof TitleScreen screen)) {
                return;
            }
            // Init runs again on resize on the same screen instance; only a new screen re-rolls
            // the timers and splash.
            if (screen != activeScreen) {
                activeScreen = screen;
                long now = Util.getMillis();
                nextQuitGlitchAt = now + randomBetween(QUIT_GLITCH_MIN_MS, QUIT_GLITCH_MAX_MS);
                nextWhisperAt = now + randomBetween(WHISPER_MIN_MS, WHISPER_MAX_MS);
                quitGlitchFrames = 0;
                whisperFrames = 0;
                if (RANDOM.nextFloat() < CREEPY_SPLASH_CHANCE) {
                    // Key suffixes run from 1 to CREEPY_SPLASH_COUNT inclusive.
                    String key = "splashes.notanemptyworld.creepy." + (1 + RANDOM.nextInt(CREEPY_SPLASH_COUNT));
                    screen.splash = new SplashRenderer(I18n.get(key));
                    DebugLog.client("MENU", "creepy splash " + key);
                }
            }

            /* Partially transparent dim, added first to the renderables so it
               draws under every button. The lambda reads screen.width/height live. */
            Renderable dim = (guiGraphics, mouseX, mouseY, partialTick) ->
                    guiGraphics.fill(0, 0, screen.width, screen.height, BACKGROUND_DIM_COLOR);
            screen.renderables.add(0, dim);

            // Looked up again on each init, as init rebuilds the buttons; null if there is no Quit
            // button.
            quitButton = findQuitButton(screen.children());
        } catch (Throwable ignored) {
            /* Cosmetic: a title-screen flavour touch must never block opening
               the menu. */
        }
    }

    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        try {
            // Only the title screen the state was rolled for is affected.
            if (!ClientConfig.menuEffects() || event.getScreen() != activeScreen) {
                return;
            }
            long now = Util.getMillis();

            // Begins a new event only after the last one has used up its frames.
            if (quitGlitchFrames == 0 && quitButton != null && now >= nextQuitGlitchAt) {
                // Inclusive range: 2 + nextInt(3) gives 2 to 4 frames.
                quitGlitchFrames = QUIT_GLITCH_MIN_FRAMES
                        + RANDOM.nextInt(QUIT_GLITCH_MAX_FRAMES - QUIT_GLITCH_MIN_FRAMES + 1);
                quitGlitchText = Component.translatable(
                        "menu.notanemptyworld.quit_glitch." + (1 + RANDOM.nextInt(QUIT_GLITCH_COUNT)));
                nextQuitGlitchAt = now + randomBetween(QUIT_GLITCH_MIN_MS, QUIT_GLITCH_MAX_MS);
            }

            if (quitGlitchFrames > 0 && quitButton != null) {
                // Blanks the button before it draws; Post restores the text, and it redraws the
                // glitch over the button.
                quitOriginalMessage = beginQuitGlitchFrame(quitButton);
            }

            if (whisperFrames == 0 && now >= nextWhisperAt) {
                Minecraft mc = Minecraft.getInstance();
                // WHISPER_COUNT + 1 choices: 0-3 pick whisper lines 1-4, and 4 picks the username.
                int pick = RANDOM.nextInt(WHISPER_COUNT + 1);
                whisperText = pick == WHISPER_COUNT
                        ? Component.literal(mc.getUser().getName())
                        : Component.translatable("menu.notanemptyworld.whisper." + (1 + pick));

                int width = event.getScreen().width;
                int height = event.getScreen().height;
                int textWidth = mc.font.width(whisperText);
                // An 8px margin on each side; max(1, …) keeps nextInt's bound positive when the
                // text is wider than the screen.
                whisperX = 8 + RANDOM.nextInt(Math.max(1, width - textWidth - 16));
                // An 8px top margin and 24px bottom room; for height 240 y falls in 8 to 223.
                whisperY = 8 + RANDOM.nextInt(Math.max(1, height - 24));

                whisperFrames = WHISPER_MIN_FRAMES
                        + RANDOM.nextInt(WHISPER_MAX_FRAMES - WHISPER_MIN_FRAMES + 1);
                nextWhisperAt = now + randomBetween(WHISPER_MIN_MS, WHISPER_MAX_MS);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        try {
            if (event.getScreen() != activeScreen) {
                return;
            }
            GuiGraphics graphics = event.getGuiGraphics();
            Font font = Minecraft.getInstance().font;

            // Restored even if Pre found a null button later, so a real message is never left
            // blank past one frame.
            if (quitOriginalMessage != null && quitButton != null) {
                endQuitGlitchFrame(quitButton, quitOriginalMessage);
                quitOriginalMessage = null;
                // Offset of -1, 0 or +1 px on each axis per frame.
                int jitterX = RANDOM.nextInt(3) - 1;
                int jitterY = RANDOM.nextInt(3) - 1;
                graphics.drawCenteredString(font, quitGlitchText,
                        quitButton.getX() + quitButton.getWidth() / 2 + jitterX,
                        quitButton.getY() + (quitButton.getHeight() - 8) / 2 + jitterY,
                        0xFFFFFF);
                quitGlitchFrames--;
            }

            // Re-checks the config, so turning effects off stops a whisper already shown.
            if (whisperFrames > 0 && whisperText != null && ClientConfig.menuEffects()) {
                graphics.drawString(font, whisperText, whisperX, whisperY, 0xFFFFFF);
                whisperFrames--;
            }
        } catch (Throwable ignored) {
        }
    }

    /** The title screen's Quit, found by its translation key and never by
     *  position. */
    public static Button findQuitButton(List<? extends GuiEventListener> children) {
        for (GuiEventListener child : children) {
            if (child instanceof Button button
                    && button.getMessage().getContents() instanceof TranslatableContents contents
                    && QUIT_KEY.equals(contents.getKey())) {
                return button;
            }
        }
        return null;
    }

    /** Start of the glitched frame: remember the real message and blank the
     *  button. Returns the message so the caller can restore it. */
    public static Component beginQuitGlitchFrame(Button button) {
        Component original = button.getMessage();
        button.setMessage(Component.empty());
        return original;
    }

    /** End of the frame: the button gets its real message back. */
    public static void endQuitGlitchFrame(Button button, Component original) {
        button.setMessage(original);
    }

    private static long randomBetween(long min, long max) {
        // Uniform in [min, max); for 15000 to 40000 it gives a wait under 40 s.
        return min + (long) (RANDOM.nextDouble() * (max - min));
    }
}
