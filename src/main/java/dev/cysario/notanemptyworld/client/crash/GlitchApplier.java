/*
 * Rewrites a pixel buffer in place by running glitch ops in list order. Every pixel is first
 * copied into a row-major snapshot, and each op reads from that snapshot while writing to the
 * target, so no op sees another's output and only the last write to a pixel survives. Each op
 * clips its coordinates to the frame.
 */
package dev.cysario.notanemptyworld.client.crash;

import java.util.List;

/** Applies a list of {@link GlitchOp}s onto a {@link PixelAccessor}. Pure, testable logic. */
public final class GlitchApplier {
	private GlitchApplier() {
	}

	public static void apply(PixelAccessor target, List<GlitchOp> ops) {
		if (target == null || ops == null || ops.isEmpty()) {
			return;
		}
		final int w = target.getWidth();
		final int h = target.getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}

		// Snapshot source pixels for safe copies (tile-of-self etc.).
		final int[] src = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				src[y * w + x] = target.getPixel(x, y);
			}
		}

		for (GlitchOp op : ops) {
			if (op instanceof GlitchOp.TearOp tear) {
				int splitY = tear.splitY();
				int shiftX = tear.shiftX();
				int yStart = Math.max(0, splitY);
				// Rows from max(0, splitY) down shift by shiftX; with w=10 and shiftX=3, x 9..3
				// take source x 6..0 and x 0..2 take the row's original leftmost pixel. A shift of
				// zero leaves the rows unchanged.
				for (int y = yStart; y < h; y++) {
					if (shiftX > 0) {
						for (int x = w - 1; x >= shiftX; x--) {
							target.setPixel(x, y, src[y * w + (x - shiftX)]);
						}
						int edge = src[y * w + 0];
						for (int x = 0; x < Math.min(shiftX, w); x++) {
							target.setPixel(x, y, edge);
						}
					} else if (shiftX < 0) {
						// Mirror case: with w=10 and shiftX=-4, limit is 6, so x 0..5 take source
						// x 4..9 and x 6..9 repeat source x 9; a shift of w or more fills the row
						// with that rightmost pixel.
						int sh = -shiftX;
						int limit = Math.max(0, w - sh);
						for (int x = 0; x < limit; x++) {
							target.setPixel(x, y, src[y * w + (x + sh)]);
						}
						int edge = src[y * w + (w - 1)];
						for (int x = limit; x < w; x++) {
							target.setPixel(x, y, edge);
						}
					}
				}
				continue;
			}

			if (op instanceof GlitchOp.StaleTileOp tile) {
				int sx = tile.srcX();
				int sy = tile.srcY();
				int dx = tile.dstX();
				int dy = tile.dstY();
				int tw = tile.width();
				int th = tile.height();
				for (int yy = 0; yy < th; yy++) {
					int srcYIdx = sy + yy;
					int dstYIdx = dy + yy;
					// Each row and column is tested separately, so a tile that is partly off-frame
					// still copies the part where both source and destination are inside.
					if (srcYIdx < 0 || srcYIdx >= h || dstYIdx < 0 || dstYIdx >= h) {
						continue;
					}
					for (int xx = 0; xx < tw; xx++) {
						int srcXIdx = sx + xx;
						int dstXIdx = dx + xx;
						if (srcXIdx < 0 || srcXIdx >= w || dstXIdx < 0 || dstXIdx >= w) {
							continue;
						}
						target.setPixel(dstXIdx, dstYIdx, src[srcYIdx * w + srcXIdx]);
					}
				}
				continue;
			}

			if (op instanceof GlitchOp.SmearOp smear) {
				int startY = smear.startY();
				int bandHeight = smear.smearHeight();
				if (startY < 0 || startY >= h) {
					continue;
				}
				// Starting at 1 leaves the source row itself alone, so a height of n overwrites
				// the n-1 rows below it, and a height of 1 or less does nothing.
				for (int oy = 1; oy < bandHeight; oy++) {
					int y = startY + oy;
					if (y >= h) break;
					for (int x = 0; x < w; x++) {
						target.setPixel(x, y, src[startY * w + x]);
					}
				}
				continue;
			}

			if (op instanceof GlitchOp.RgbSplitOp rgb) {
				int yStart = Math.max(0, rgb.startY());
				int yEnd = Math.min(h, yStart + rgb.height());
				int shiftRedX = rgb.shiftRedX();
				int shiftBlueX = rgb.shiftBlueX();
				for (int y = yStart; y < yEnd; y++) {
					int row = y * w;
					for (int x = 0; x < w; x++) {
						// Red and blue are sampled at offsets clamped to the row edges, and green
						// at x itself; combineChannels builds the output pixel from the three
						// samples.
						int rSampleX = Math.max(0, Math.min(w - 1, x + shiftRedX));
						int gSampleX = x;
						int bSampleX = Math.max(0, Math.min(w - 1, x + shiftBlueX));
						int rPixel = src[row + rSampleX];
						int gPixel = src[row + gSampleX];
						int bPixel = src[row + bSampleX];
						target.setPixel(x, y, target.combineChannels(rPixel, gPixel, bPixel));
					}
				}
				continue;
			}

			if (op instanceof GlitchOp.BlackBlockOp black) {
				// The block is clipped to the frame and filled with opaque black; a width or
				// height of zero or less gives an empty range.
				int xStart = Math.max(0, black.x());
				int yStart = Math.max(0, black.y());
				int xEnd = Math.min(w, black.x() + black.width());
				int yEnd = Math.min(h, black.y() + black.height());
				for (int y = yStart; y < yEnd; y++) {
					for (int x = xStart; x < xEnd; x++) {
						target.setPixel(x, y, 0xFF000000);
					}
				}
			}
		}
	}
}
