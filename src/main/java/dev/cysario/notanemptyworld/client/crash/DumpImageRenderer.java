package dev.cysario.notanemptyworld.client.crash;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Renders a 16-byte-per-row hex dump image (seeded random filler with a planted payload) and
 * either saves it as a screenshot with a chat line or flashes it briefly on screen. The row-layout
 * math ({@link #render}) is Minecraft-free (the drawn text goes through {@link PixelAccessor} +
 * {@link GlyphSource}); the {@link NativeImage} and screenshot-file paths are thin wrappers on top.
 */
public final class DumpImageRenderer {
    public static final int TEXT_COLOR = 0xFFAA1414;
    public static final int CLEAR_COLOR = 0xFF000000;
    public static final int MAX_ROWS = 32;
    public static final int BYTES_PER_ROW = 16;

    /**
     * XORed into the seed of the filler byte stream so it differs from the random stream that
     * picks the payload offset.
     */
    public static final long FILLER_SEED_SALT = 0x5DEECE66DL;

    private DumpImageRenderer() {}

    /**
     * Integer glyph scale for the given image height: 3x at 1080 pixels, proportional otherwise,
     * never below 2.
     */
    public static int computeGlyphScale(int height) {
        // Worked values: 1080 gives 3, 2160 gives 6, 720 gives 2, and 360 would round to 1 but is
        // raised to 2.
        return Math.max(2, (int) Math.round(height / 1080.0 * 3.0));
    }

    public static int computeRowCount(int height, int glyphScale, int cellHeight) {
        int rowHeight = (cellHeight + 2) * glyphScale;
        int minMargin = cellHeight * glyphScale * 2;
        int available = height - 2 * minMargin;
        if (available <= 0) {
            // At least 3 rows are always returned, even when the margins take up the whole height.
            return 3;
        }
        // Rows fit as one cell plus whole row pitches: with height 1080, scale 3, cell 8,
        // available is 1080 minus 96 = 984, and (984 - 24) / 30 + 1 = 33, capped to 32.
        int count = (available - cellHeight * glyphScale) / rowHeight + 1;
        return Math.max(3, Math.min(MAX_ROWS, count));
    }

    /**
     * Seed-derived byte offset for the planted payload in the tile. It starts no earlier than the
     * second row and is bounded so the payload ends before the last row.
     */
    public static int computePayloadOffset(int rowCount, int payloadLength, long seed) {
        int minOffset = BYTES_PER_ROW;
        // Rows 0 and rowCount-1 are kept free of payload; with 32 rows and a 10-byte payload the
        // offset falls within [16, 486].
        int maxOffset = (rowCount - 1) * BYTES_PER_ROW - payloadLength;
        // A payload too long for the middle rows still gets offset 16; render then plants it only
        // if it fits in the whole buffer.
        if (maxOffset < minOffset) {
            return minOffset;
        }
        java.util.Random random = new java.util.Random(seed);
        return minOffset + random.nextInt(maxOffset - minOffset + 1);
    }

    /** Formats one row: 4-digit hex offset, then 16 uppercase hex bytes with a wider gap after the eighth. */
    public static String formatRow(int offset, byte[] buffer, int bufferStart) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "%04X: ", offset));
        for (int i = 0; i < BYTES_PER_ROW; i++) {
            if (i > 0) {
                // Extra gap between the two 8-byte halves.
                sb.append(i == 8 ? "  " : " ");
            }
            int val = buffer[bufferStart + i] & 0xFF;
            sb.append(String.format(Locale.ROOT, "%02X", val));
        }
        return sb.toString();
    }

    /**
     * Renders the dump into a new {@link NativeImage} of the given size and flips it vertically
     * before returning. The payload is turned into bytes as ISO-8859-1, one char per byte.
     */
    public static NativeImage render(int width, int height, String payload, long seed) {
        NativeImage image = new NativeImage(width, height, false);
        NativeImagePixelAccessor accessor = new NativeImagePixelAccessor(image);
        // The stamper is closed as soon as drawing ends; the image outlives it and belongs to the
        // caller.
        try (TextStamper stamper = new TextStamper()) {
            render(accessor, stamper, payload, seed);
        }
        // The vertical flip comes after stamping, so the row-layout math works in top-down
        // coordinates whatever the final orientation.
        image.flipY();
        return image;
    }

    public static void render(PixelAccessor accessor, GlyphSource glyphSource, String payload, long seed) {
        try (TextStamper stamper = new TextStamper(glyphSource)) {
            render(accessor, stamper, payload, seed);
        }
    }

    /**
     * Fills CLEAR_COLOR, then stamps the hex tile centered in the image. Nothing beyond the clear
     * is drawn without a stamper and glyph source.
     */
    public static void render(PixelAccessor accessor, TextStamper stamper, String payload, long seed) {
        if (accessor == null) {
            return;
        }
        int black = accessor.fromArgb(CLEAR_COLOR);
        int w = accessor.getWidth();
        int h = accessor.getHeight();

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                accessor.setPixel(x, y, black);
            }
        }
        if (stamper == null || stamper.getGlyphSource() == null) {
            return;
        }
        GlyphSource font = stamper.getGlyphSource();

        int cellHeight = font.getCellHeight();
        int glyphScale = computeGlyphScale(h);
        int rowHeight = (cellHeight + 2) * glyphScale;
        int rowCount = computeRowCount(h, glyphScale, cellHeight);

        // Seeded random filler with the payload planted at a seed-derived offset.
        byte[] payloadBytes = payload != null ? payload.getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
        int totalBytes = rowCount * BYTES_PER_ROW;
        byte[] buffer = new byte[totalBytes];
        // The salt keeps the filler stream apart from the Random(seed) that picks the payload
        // offset, so the same seed yields independent bytes for each.
        java.util.Random rng = new java.util.Random(seed ^ FILLER_SEED_SALT);
        rng.nextBytes(buffer);

        int payloadOffset = computePayloadOffset(rowCount, payloadBytes.length, seed);
        // A payload that would run past the buffer is dropped entirely rather than cut short, and
        // the tile shows only filler.
        if (payloadBytes.length > 0 && payloadOffset + payloadBytes.length <= totalBytes) {
            System.arraycopy(payloadBytes, 0, buffer, payloadOffset, payloadBytes.length);
        }

        // Center the block horizontally and vertically.
        String sampleLine = formatRow(0, buffer, 0);
        int totalLineWidth = stamper.getLineWidth(sampleLine);
        // A line wider than the image gives a negative anchor; the text then starts off the left
        // edge.
        int anchorX = (w - totalLineWidth * glyphScale) / 2;
        // The last row adds only its cell height, not the 2-pixel gap, so the block is centered on
        // its visible glyphs.
        int totalBlockHeight = (rowCount - 1) * rowHeight + cellHeight * glyphScale;
        int anchorY = (h - totalBlockHeight) / 2;

        for (int r = 0; r < rowCount; r++) {
            int rowOffset = r * BYTES_PER_ROW;
            String line = formatRow(rowOffset, buffer, rowOffset);
            int rowY = anchorY + r * rowHeight;
            stamper.drawText(accessor, line, anchorX, rowY, glyphScale, TEXT_COLOR);
        }
    }

    /**
     * Writes {@code image} as a PNG into {@code screenshotsDir} under a date-time name, closes the
     * image, and posts the vanilla "screenshot.success" or "screenshot.failure" message through
     * {@code messageConsumer}. Returns the written file, or null if nothing was written.
     */
    public static File writeAndNotify(File screenshotsDir, NativeImage image, java.util.function.Consumer<net.minecraft.network.chat.Component> messageConsumer) {
        if (image == null) {
            return null;
        }
        if (screenshotsDir != null) {
            // The result of mkdirs is not checked; a directory that could not be made shows up
            // later as a write failure.
            screenshotsDir.mkdirs();
        }
        String baseName = net.minecraft.Util.getFilenameFormattedDateTime();
        int counter = 1;

        while (true) {
            String suffix = counter == 1 ? "" : "_" + counter;
            // A numeric suffix (_2, _3 and so on) is added while a file of that name exists, so a
            // dump saved in the same second never overwrites an older one.
            File screenshotFile = new File(screenshotsDir, baseName + suffix + ".png");
            if (!screenshotFile.exists()) {
                try {
                    image.writeToFile(screenshotFile);
                } catch (Throwable t) {
                    // A write failure is reported, never rethrown.
                    if (messageConsumer != null) {
                        messageConsumer.accept(net.minecraft.network.chat.Component.translatable("screenshot.failure", t.getMessage()));
                    }
                    // On failure the failure message is sent and null is returned; no success
                    // message follows.
                    return null;
                } finally {
                    // The image is closed whether the write succeeds or fails, so the caller must
                    // not use it after this call.
                    image.close();
                }

                File targetFile = screenshotFile;
                net.minecraft.network.chat.Component fileNameComponent = net.minecraft.network.chat.Component.literal(targetFile.getName())
                        .withStyle(net.minecraft.ChatFormatting.UNDERLINE)
                        .withStyle((style) -> style.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.OPEN_FILE, targetFile.getAbsolutePath())));
                if (messageConsumer != null) {
                    messageConsumer.accept(net.minecraft.network.chat.Component.translatable("screenshot.success", fileNameComponent));
                }
                return targetFile;
            }
            counter++;
        }
    }

    /** Production convenience: game-dir screenshots folder (null-safe) + the in-world chat line. */
    public static File writeAndNotify(NativeImage image, java.util.function.Consumer<net.minecraft.network.chat.Component> messageConsumer) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        File screenshotsDir = mc != null && mc.gameDirectory != null
                ? new File(mc.gameDirectory, "screenshots")
                : new File("screenshots");
        return writeAndNotify(screenshotsDir, image, messageConsumer);
    }

    public static File writeAndNotify(NativeImage image) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return writeAndNotify(image, comp -> {
            // The chat line is dropped silently when no HUD chat exists, and the file is still
            // written.
            if (mc != null && mc.gui != null && mc.gui.getChat() != null) {
                mc.gui.getChat().addMessage(comp);
            }
        });
    }

    /** Receiver of a rendered dump image; takes ownership of the image. */
    @FunctionalInterface
    public interface DumpSink {
        void accept(NativeImage image);
    }

    private static DumpSink fullDumpSink = DumpImageRenderer::writeAndNotifyDefault;
    private static DumpSink flashSink = DumpImageFlash::show;

    /** Test hook: swaps the save+chat and flash sinks; null restores the default. */
    @com.google.common.annotations.VisibleForTesting
    static void setDumpSinksForTesting(DumpSink full, DumpSink flash) {
        // Null arguments restore the defaults, so a test cannot leave either sink null.
        fullDumpSink = full != null ? full : DumpImageRenderer::writeAndNotifyDefault;
        flashSink = flash != null ? flash : DumpImageFlash::show;
    }

    @com.google.common.annotations.VisibleForTesting
    static void resetDumpSinksForTesting() {
        fullDumpSink = DumpImageRenderer::writeAndNotifyDefault;
        flashSink = DumpImageFlash::show;
    }

    static void deliver(NativeImage image, boolean flashOnly) {
        if (image == null) {
            return; // null must not reach either sink
        }
        if (flashOnly) {
            flashSink.accept(image); // shows, owns, and closes the image itself
        } else {
            fullDumpSink.accept(image);
        }
    }

    private static void writeAndNotifyDefault(NativeImage image) {
        writeAndNotify(image);
    }

    /**
     * Production seam: dimensions from the live window, output as a screenshot + chat line when
     * {@code flashOnly} is false, or only as a brief full-screen flash ({@link DumpImageFlash})
     * when true; a missing Minecraft/window skips. Render + delivery are fully delegated.
     */
    public static void processDump(String payload, long seed, boolean flashOnly) {
        // Disabled in the client config: no screen glitch at all.
        if (!dev.cysario.notanemptyworld.config.ClientConfig.strangeScreenshotEnabled()) {
            dev.cysario.notanemptyworld.debug.DebugLog.client("GLITCH", "screen glitch skipped (strangeScreenshot.enabled=false)");
            return;
        }
        dev.cysario.notanemptyworld.debug.DebugLog.client("GLITCH", "screen glitch render flashOnly=" + flashOnly + " seed=" + seed);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // No window means no sizes to render at, so nothing is rendered or delivered.
        if (mc == null || mc.getWindow() == null) {
            return;
        }
        processDump(payload, seed, mc.getWindow().getWidth(), mc.getWindow().getHeight(), flashOnly);
    }

    /** Test seam: renders at explicit dimensions and delivers the image. */
    static void processDump(String payload, long seed, int width, int height, boolean flashOnly) {
        // The image is built before the config or sink is consulted, and from then on the sink
        // owns it.
        deliver(render(width, height, payload, seed), flashOnly);
    }
}
