package dev.cysario.notanemptyworld.client.crash;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Generates deterministic glitch plans given a viewport size and seeded RNG.
 * All geometry is derived from logical-pixel formulas relative to a 1920×1080 baseline,
 * giving the same aesthetic appearance at 720p and 4K.
 * No RenderSystem/GL calls—pure logic for easy testing.
 */
public final class GlitchPlanGenerator {
	private GlitchPlanGenerator() {
	}

	/**
	 * Computes corruption tile size for square glitch cells.
	 * Formula: {@code round(32 × height / 1080)}, minimum 1.
	 * Produces 21 at 720p, 32 at 1080p, 64 at 4K, from a single expression.
	 */
	public static int computeTileSize(int height) {
		return Math.max(1, (int) Math.round(32.0 * height / 1080.0));
	}

	/**
	 * Produces a list of glitch ops for the given iteration.
	 * @param width frame width in pixels
	 * @param height frame height in pixels
	 * @param stepIndex iteration (1-3); affects intensity
	 * @param random seeded RNG for determinism
	 */
	public static List<GlitchOp> generate(int width, int height, int stepIndex, Random random) {
		if (width <= 0 || height <= 0 || stepIndex <= 0 || stepIndex > 3 || random == null) {
			return List.of();
		}

		List<GlitchOp> ops = new ArrayList<>();

		// Single tear band that shifts part of the image along X.
		int minSplitY = (int) Math.round(height * 0.30);
		int maxSplitY = (int) Math.round(height * 0.80);
		// Split row lies between 30% and 80% of height, e.g. 324 to 864 at 1080p.
		int splitY = minSplitY + (maxSplitY > minSplitY ? random.nextInt(maxSplitY - minSplitY + 1) : 0);
		int minShiftWidth = Math.max(1, (int) Math.round(width * 0.02));
		int maxShiftWidth = Math.max(minShiftWidth, (int) Math.round(width * 0.04));
		// Shift is 2% to 4% of width, at least 1, e.g. 38 to 77 pixels at 1920 wide.
		int shiftWidth = minShiftWidth + (maxShiftWidth > minShiftWidth ? random.nextInt(maxShiftWidth - minShiftWidth + 1) : 0);
		int shiftX = random.nextBoolean() ? shiftWidth : -shiftWidth;
		ops.add(new GlitchOp.TearOp(splitY, shiftX));

		// Stale square copies (corrupted tiles) scaled from the tile size for resolution independence.
		int tileSize = computeTileSize(height);
		int staleTileCount = 4 + random.nextInt(7); // 4-10 tiles
		int maxStaleTilesX = Math.max(1, width / tileSize);
		int maxStaleTilesY = Math.max(1, height / tileSize);
		for (int i = 0; i < staleTileCount; i++) {
			// Caps cell counts by how many tiles fit, so nextInt never gets a bound below 1.
			int tilesW = 1 + random.nextInt(Math.min(4, maxStaleTilesX)); // 1-4 cells
			int tilesH = 1 + random.nextInt(Math.min(4, maxStaleTilesY)); // 1-4 cells
			int tileW = tilesW * tileSize;
			int tileH = tilesH * tileSize;
			int maxSrcX = width - tileW;
			int maxSrcY = height - tileH;
			// When the tile is as wide as the frame, position 0 is used rather than an empty
			// random range.
			int sx = maxSrcX > 0 ? random.nextInt(maxSrcX + 1) : 0;
			int sy = maxSrcY > 0 ? random.nextInt(maxSrcY + 1) : 0;
			int dx = maxSrcX > 0 ? random.nextInt(maxSrcX + 1) : 0;
			int dy = maxSrcY > 0 ? random.nextInt(maxSrcY + 1) : 0;
			ops.add(new GlitchOp.StaleTileOp(sx, sy, dx, dy, tileW, tileH));
		}

		// Vertical smears / ghosting bands.
		int smearCount = 1 + random.nextInt(2); // 1-2
		int minSmearH = Math.max(1, (int) Math.round(8.0 * height / 1080.0));
		int maxSmearH = Math.max(minSmearH, (int) Math.round(60.0 * height / 1080.0));
		for (int i = 0; i < smearCount; i++) {
			int smearHeight = minSmearH + (maxSmearH > minSmearH ? random.nextInt(maxSmearH - minSmearH + 1) : 0);
			int maxStartY = height - smearHeight;
			// Unlike the other ops, the bound excludes maxStartY, so a smear never ends exactly on
			// the last row.
			int smearY = maxStartY > 0 ? random.nextInt(maxStartY) : 0;
			ops.add(new GlitchOp.SmearOp(smearY, smearHeight));
		}

		// RGB splits on random horizontal bands.
		int rgbBands = stepIndex == 1 ? 1 : (stepIndex == 2 ? 1 + random.nextInt(2) : 2 + random.nextInt(2));
		// Band height is 30 to 120 logical pixels, but never below 10 real pixels.
		int minRgbHeight = Math.max(10, (int) Math.round(30.0 * height / 1080.0));
		int maxRgbHeight = Math.max(minRgbHeight, (int) Math.round(120.0 * height / 1080.0));
		for (int i = 0; i < rgbBands; i++) {
			int bandH = minRgbHeight + (maxRgbHeight > minRgbHeight ? random.nextInt(maxRgbHeight - minRgbHeight + 1) : 0);
			int maxBandY = height - bandH;
			int bandY = maxBandY > 0 ? random.nextInt(maxBandY + 1) : 0;
			// Shift magnitude grows with step: at 1920 wide, step 1 gives 4 to 7, step 3 gives 8
			// to 13.
			int minRgbShiftMag = Math.max(2, (int) Math.round((2.0 + stepIndex * 2.0) * width / 1920.0));
			int maxRgbShiftMag = Math.max(minRgbShiftMag, (int) Math.round((4.0 + stepIndex * 3.0) * width / 1920.0));
			int shiftRed = minRgbShiftMag + (maxRgbShiftMag > minRgbShiftMag ? random.nextInt(maxRgbShiftMag - minRgbShiftMag + 1) : 0);
			int shiftBlue = -(minRgbShiftMag + (maxRgbShiftMag > minRgbShiftMag ? random.nextInt(maxRgbShiftMag - minRgbShiftMag + 1) : 0));
			// Red and blue always move in opposite directions; this flip only swaps which goes
			// left.
			if (random.nextBoolean()) {
				shiftRed = -shiftRed;
				shiftBlue = -shiftBlue;
			}
			ops.add(new GlitchOp.RgbSplitOp(bandY, bandH, shiftRed, shiftBlue));
		}

		// Flat-black blobs (e.g., bad-monitor panels), scaled from the tile size.
		int blackBlocks = stepIndex == 1 ? 1 : (stepIndex == 2 ? 2 + random.nextInt(2) : 3 + random.nextInt(3));
		for (int i = 0; i < blackBlocks; i++) {
			int bTilesW = 1 + random.nextInt(Math.min(3, maxStaleTilesX)); // 1-3 cells
			int bTilesH = 1 + random.nextInt(Math.min(2, maxStaleTilesY)); // 1-2 cells
			int blkW = bTilesW * tileSize;
			int blkH = bTilesH * tileSize;
			int maxBBX = width - blkW;
			int maxBBY = height - blkH;
			int bx = maxBBX > 0 ? random.nextInt(maxBBX + 1) : 0;
			int by = maxBBY > 0 ? random.nextInt(maxBBY + 1) : 0;
			ops.add(new GlitchOp.BlackBlockOp(bx, by, blkW, blkH));
		}

		// Returns an unmodifiable copy so the cached plans cannot be changed by callers.
		return List.copyOf(ops);
	}
}
