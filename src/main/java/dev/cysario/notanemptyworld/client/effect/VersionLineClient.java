package dev.cysario.notanemptyworld.client.effect;

import dev.cysario.notanemptyworld.config.ClientConfig;
import dev.cysario.notanemptyworld.network.ClientSeenPayload;
import dev.cysario.notanemptyworld.uef.impl.VersionCoordsEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side pause-menu line, drawn from the {@link ScreenEvent} seam on {@link PauseScreen} only.
 */
@EventBusSubscriber(modid = "notanemptyworld", value = Dist.CLIENT)
public final class VersionLineClient {

    /** White, ARGB packed. */
    public static final int TEXT_COLOR = 0xFFFFFFFF;

    /** The armed text, non-null while a line should show, null while not armed. */
    private static String armedText = null;

    /** The pause screen the line is showing on, non-null after the first render of this pause. */
    private static Screen shownOn = null;

    /** True while the shown pause screen is being replaced by another screen opened from it. */
    private static boolean switchingAway = false;

    private VersionLineClient() {
    }

    /**
     * Arms the line for the next pause screen. Does nothing when the pause-menu line is disabled in the client config.
     *
     * @param text text to show, null disarms
     */
    public static void arm(final String text) {
        // With the line disabled an arm does nothing, so an earlier armed text stays as it was.
        if (!ClientConfig.pauseMenuLine()) {
            return;
        }
        armedText = text;
        // Re-arming resets the shown screen so the next pause reports as seen again.
        shownOn = null;
    }

    /**
     * Draws onto the pause screen while armed. The first render on a PauseScreen reports back to the server once;
     * the line is then only drawn on that same screen.
     *
     * @param event render screen event after render
     */
    @SubscribeEvent
    public static void onScreenRender(final ScreenEvent.Render.Post event) {
        final Screen screen = event.getScreen();
        if (armedText == null || !(screen instanceof PauseScreen)) {
            return;
        }
        // The report is sent once per arming, on the first render of a pause screen.
        if (shownOn == null) {
            shownOn = screen;
            // tell the server the line was seen
            PacketDistributor.sendToServer(new ClientSeenPayload(VersionCoordsEvent.EVENT_ID.toString()));
        }
        // Compared by identity: a new pause screen instance after closing the first shows nothing,
        // as closing also disarms.
        if (shownOn == screen) {
            // bottom-left corner
            event.getGuiGraphics().drawString(Minecraft.getInstance().font, armedText, 2, screen.height - 10, TEXT_COLOR);
        }
    }

    /**
     * Notes when another screen opens in place of the screen the line was shown on.
     *
     * @param event opening screen event
     */
    @SubscribeEvent
    public static void onScreenOpening(final ScreenEvent.Opening event) {
        switchingAway = shownOn != null && event.getCurrentScreen() == shownOn;
    }

    /**
     * Disarms once the screen the line was shown on closes without another screen replacing it.
     *
     * @param event closing screen event
     */
    @SubscribeEvent
    public static void onScreenClosing(final ScreenEvent.Closing event) {
        final boolean switching = switchingAway;
        switchingAway = false;
        // Closing a different screen, such as options opened from the pause menu, keeps the line
        // armed, as does leaving the pause screen for such a screen.
        if (shownOn != null && event.getScreen() == shownOn && !switching) {
            armedText = null;
            shownOn = null;
        }
    }

    /**
     * Clear the state at logout, so that it does not pop in at the next connection.
     *
     * @param event generated event on logout from the world
     */
    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        armedText = null;
        shownOn = null;
    }
}
