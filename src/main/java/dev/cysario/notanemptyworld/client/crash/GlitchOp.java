package dev.cysario.notanemptyworld.client.crash;

/** Parameterizable glitch instructions generated from a seed and applied to pixel buffers. */
public sealed interface GlitchOp permits
		GlitchOp.TearOp,
		GlitchOp.StaleTileOp,
		GlitchOp.SmearOp,
		GlitchOp.RgbSplitOp,
		GlitchOp.BlackBlockOp {

	/** Horizontal tear: shift rows from {@code splitY} downward by {@code shiftX}. */
	record TearOp(int splitY, int shiftX) implements GlitchOp {
	}

	/** Copies a {@code width}x{@code height} region from (srcX,srcY) into (dstX,dstY). */
	record StaleTileOp(int srcX, int srcY, int dstX, int dstY, int width, int height) implements GlitchOp {
	}

	/** Vertical smear: repeats the row at {@code startY} downward over {@code smearHeight} rows. */
	record SmearOp(int startY, int smearHeight) implements GlitchOp {
	}

	/** Horizontal RGB split for a vertical band. */
	record RgbSplitOp(int startY, int height, int shiftRedX, int shiftBlueX) implements GlitchOp {
	}

	/** Fills a solid black block, e.g., to mimic dead zones. */
	record BlackBlockOp(int x, int y, int width, int height) implements GlitchOp {
	}
}
