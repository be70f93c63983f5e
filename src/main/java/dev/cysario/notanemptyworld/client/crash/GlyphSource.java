package dev.cysario.notanemptyworld.client.crash;

/**
 * Provides per-character bitmap glyph data for text rendering.
 * <p>
 * Extracted as an interface to allow test injection.
 */
public interface GlyphSource {
	int getCellWidth();

	int getCellHeight();

	/**
	 * Column and row are counted inside the glyph cell.
	 */
	boolean isPixelSet(char ch, int col, int row);

	int getAdvance(char ch);
}
