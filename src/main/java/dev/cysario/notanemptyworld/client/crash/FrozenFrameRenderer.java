package dev.cysario.notanemptyworld.client.crash;

import com.google.common.annotations.VisibleForTesting;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.cysario.notanemptyworld.NotanEmptyWorld;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;

public class FrozenFrameRenderer {
	/** Captured screenshot turned into a dynamic texture once and reused across glitch steps. */
	private DynamicTexture frozenTexture;
	/** Seeded RNG used for deterministic glitch plans; null until capture or setGlitchRandom is called. */
	private Random glitchRandom;
	/** Last timings for each step collected during glitch application; index aligns with step number. */
	private final double[] stepTimesMs = new double[4];
	private TextStamper textStamper;
	private CrashTextState textState;
	private final List<GlitchOp>[] lastGlitchPlans = new List[4];

	/**
	 * Captures the current framebuffer, seeds the RNG, and readies timing storage for a fake crash sequence.
	 *
	 * @param random seeded RNG used for deterministic glitch generation; null falls back to a fresh instance
	 */
	public synchronized void capture(Random random, CrashTextState textState) {
		// A null RNG is replaced so glitch steps still run, though not reproducibly.
		this.glitchRandom = random != null ? random : new Random();
		this.textState = textState;
		// Any stamper from an earlier capture is closed before possibly creating a new one, so
		// only one stays open.
		if (this.textStamper != null) {
			this.textStamper.close();
			this.textStamper = null;
		}
		if (textState != null) {
			this.textStamper = new TextStamper();
		}
		Arrays.fill(this.stepTimesMs, 0.0);

		try {
			Minecraft mc = Minecraft.getInstance();
			if (mc == null || mc.getMainRenderTarget() == null) {
				return;
			}
			NativeImage shot = Screenshot.takeScreenshot(mc.getMainRenderTarget());
			// The screenshot is flipped vertically so it matches how the blit quad samples the
			// texture.
			shot.flipY();

			// The old texture is detached before closing so the field never refers to a closed
			// texture.
			if (this.frozenTexture != null) {
				DynamicTexture old = this.frozenTexture;
				this.frozenTexture = null;
				closeTextureSafely(old);
			}
			this.frozenTexture = new DynamicTexture(shot); // non-null ensures render path usable
		} catch (Throwable t) {
			// Best-effort capture; failures are only logged.
			NotanEmptyWorld.LOGGER.warn("Failed to capture framebuffer for fake crash effect", t);
		}
	}

	/** Applies one glitch iteration (1-3) with pixel-level timing, reusing the seeded RNG. */
	public synchronized double applyGlitchStep(int stepIndex, PixelAccessor accessor) {
		if (accessor == null
				|| this.glitchRandom == null
				|| stepIndex <= 0
				|| stepIndex > 3) {
			return 0.0;
		}

		long t0 = System.nanoTime();
		if (this.textState != null && this.textStamper != null) {
			int height = accessor.getHeight();
			int width  = accessor.getWidth();
			// Scale follows viewport height so text keeps the same apparent size, e.g. a
			// 1440-pixel-high frame gives round(8.0) = 8.
			int bakedScale = FrozenFrameRenderer.computeBakedScale(height);
			// A stamper without a glyph source falls back to the 8-pixel cell the scale formula is
			// based on.
			int cellH = this.textStamper.getGlyphSource() != null
					? this.textStamper.getGlyphSource().getCellHeight()
					: 8;
			int glyphScale = FrozenFrameRenderer.computeGlyphScale(bakedScale, cellH);
			String originalLine = this.textState.getChosenLine();
			int totalFontWidth = this.textStamper.getLineWidth(originalLine);
			// Centres the line using unscaled width times scale; a line wider than the frame gives
			// a negative anchor.
			int anchorX = (width  - totalFontWidth * glyphScale) / 2;
			// Centres on cellH - 1 rows, not the full cell height.
			int anchorY = (height - (cellH - 1) * glyphScale) / 2;

			// Step 1 applies the glitch ops before stamping, so its text stays intact; steps 2 and
			// 3 stamp first and then let the ops damage the text.
			if (stepIndex == 1) {
				List<GlitchOp> plan = GlitchPlanGenerator.generate(width, height, stepIndex, this.glitchRandom);
				this.lastGlitchPlans[stepIndex] = plan;
				GlitchApplier.apply(accessor, plan);
				this.textStamper.drawText(accessor, originalLine, anchorX, anchorY, glyphScale, 0xFFFF0000);
			} else if (stepIndex == 2) {
				// Damage must be applied before reading glyphs and offsets, because they reflect
				// the state after this step.
				this.textState.applyStep2Damage();
				int ghost1X = anchorX + this.textState.getGhost1OffsetX() * glyphScale;
				int ghost1Y = anchorY + this.textState.getGhost1OffsetY() * glyphScale;
				this.textStamper.drawText(accessor, originalLine, ghost1X, ghost1Y, glyphScale, 0xFF5A0000);
				char[] glyphs = this.textState.getCurrentGlyphs();
				for (int i = 0; i < glyphs.length; i++) {
					// Indexes originalLine by glyph position, which relies on getCurrentGlyphs
					// being no longer than the original line.
					if (glyphs[i] != originalLine.charAt(i)) {
						// Any changed letter is blacked out at its original spot so the old shape
						// does not show through the replacement.
						this.textStamper.blackoutLetter(accessor, originalLine, i, anchorX, anchorY, glyphScale, 0xFF000000);
					}
				}
				this.textStamper.drawText(accessor, originalLine, glyphs, null, anchorX, anchorY, glyphScale, 0xFFFF0000);
				List<GlitchOp> plan = GlitchPlanGenerator.generate(width, height, stepIndex, this.glitchRandom);
				this.lastGlitchPlans[stepIndex] = plan;
				GlitchApplier.apply(accessor, plan);
			} else if (stepIndex == 3) {
				this.textState.applyStep3Damage();
				int ghost1X = anchorX + this.textState.getGhost1OffsetX() * glyphScale;
				int ghost1Y = anchorY + this.textState.getGhost1OffsetY() * glyphScale;
				this.textStamper.drawText(accessor, originalLine, ghost1X, ghost1Y, glyphScale, 0xFF5A0000);
				int ghost2X = anchorX + this.textState.getGhost2OffsetX() * glyphScale;
				int ghost2Y = anchorY + this.textState.getGhost2OffsetY() * glyphScale;
				this.textStamper.drawText(accessor, originalLine, ghost2X, ghost2Y, glyphScale, 0xFF5A0000);
				char[] glyphs = this.textState.getCurrentGlyphs();
				int[] shifts = new int[glyphs.length];
				for (int i = 0; i < glyphs.length; i++) {
					shifts[i] = this.textState.getLetterShiftY(i);
					// Letters that only moved vertically also need blacking out, or the unshifted
					// copy would remain visible.
					if (glyphs[i] != originalLine.charAt(i) || shifts[i] != 0) {
						this.textStamper.blackoutLetter(accessor, originalLine, i, anchorX, anchorY, glyphScale, 0xFF000000);
					}
				}
				this.textStamper.drawText(accessor, originalLine, glyphs, shifts, anchorX, anchorY, glyphScale, 0xFFFF0000);
				List<GlitchOp> plan = GlitchPlanGenerator.generate(width, height, stepIndex, this.glitchRandom);
				this.lastGlitchPlans[stepIndex] = plan;
				GlitchApplier.apply(accessor, plan);
			}
		} else {
			// Without text state or stamper, only the pixel ops run, on the accessor's own size.
			List<GlitchOp> plan = GlitchPlanGenerator.generate(accessor.getWidth(), accessor.getHeight(), stepIndex, this.glitchRandom);
			this.lastGlitchPlans[stepIndex] = plan;
			GlitchApplier.apply(accessor, plan);
		}
		long t1 = System.nanoTime();
		double delta = (t1 - t0) / 1_000_000.0;
		// Index 0 of stepTimesMs and lastGlitchPlans is never written; steps use 1 to 3 directly.
		this.stepTimesMs[stepIndex] = delta;
		return delta;
	}

	/** Applies a single glitch iteration by step number (1-3) to the captured texture's pixel buffer and re-uploads it. */
	public synchronized double applyGlitchStep(int stepIndex) {
		// Without a captured texture there is nothing to modify or upload, so this reports 0 ms.
		if (this.frozenTexture == null || this.frozenTexture.getPixels() == null) {
			return 0.0;
		}

		NativeImagePixelAccessor accessor = new NativeImagePixelAccessor(this.frozenTexture.getPixels());
		double elapsed = applyGlitchStep(stepIndex, accessor);

		// Pixel edits only change the CPU-side image; they are not visible on screen until
		// uploaded.
		this.frozenTexture.upload();
		return elapsed;
	}

	/** Updates the RNG used for future glitch steps. */
	public void setGlitchRandom(Random random) {
		this.glitchRandom = random;
	}

	/**
	 * Renders the captured frame as a fullscreen quad using vanilla blit shader state.
	 * Safe to call every frame while the overlay is active; no-op when texture is missing.
	 */
	public void render(Minecraft mc) {
		DynamicTexture texture = this.frozenTexture;
		if (texture == null || mc == null || mc.getMainRenderTarget() == null) {
			return;
		}
		try {
			RenderTarget target = mc.getMainRenderTarget();
			// Bind the main target for writing.
			target.bindWrite(true);

			// Write color channels only (no alpha) and leave the depth buffer untouched.
			GlStateManager._colorMask(true, true, true, false);
			// Without this the quad could be depth-rejected by the scene already in the buffer.
			GlStateManager._disableDepthTest();
			GlStateManager._depthMask(false);
			// Set viewport to full framebuffer size.
			GlStateManager._viewport(0, 0, target.viewWidth, target.viewHeight);
			// Blend is off so the captured frame fully replaces what was drawn.
			GlStateManager._disableBlend();

			// Use GameRenderer's blit shader to sample our dynamic texture.
			var gameRenderer = mc.gameRenderer;
			ShaderInstance blitShader =
					gameRenderer != null ? gameRenderer.blitShader : null;
			if (blitShader != null) {
				// Bind our dynamic texture to the shader's DiffuseSampler.
				blitShader.setSampler("DiffuseSampler", texture.getId());
				blitShader.apply();

				BufferBuilder buf = RenderSystem.renderThreadTesselator()
						.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLIT_SCREEN);
				// Fullscreen quad in normalized (0..1) coordinates.
				buf.addVertex(0f, 0f, 0f);
				buf.addVertex(1f, 0f, 0f);
				buf.addVertex(1f, 1f, 0f);
				buf.addVertex(0f, 1f, 0f);

				BufferUploader.draw(buf.buildOrThrow());
				// Called only when the shader was applied, keeping apply and clear paired.
				blitShader.clear();
			}

			// Restore depth and color mask defaults.
			GlStateManager._depthMask(true);
			// Blend and depth test are not re-enabled here; later passes must set them themselves.
			GlStateManager._colorMask(true, true, true, true);
			// Unbind to ensure state doesn't leak into subsequent passes.
			target.unbindWrite();
		} catch (Throwable t) {
			// If anything goes wrong during render, fail gracefully.
			NotanEmptyWorld.LOGGER.warn("Failed rendering frozen frame quad", t);
		}
	}

	/** Releases any per-apply state so the next capture starts clean. Safe to call at runtime/tests. */
	public synchronized void restore() {
		this.glitchRandom = null;
		this.textState = null;
		Arrays.fill(this.stepTimesMs, 0.0);
		Arrays.fill(this.lastGlitchPlans, null);
		if (this.textStamper != null) {
			this.textStamper.close();
			this.textStamper = null;
		}

		if (this.frozenTexture != null) {
			DynamicTexture old = this.frozenTexture;
			this.frozenTexture = null;
			closeTextureSafely(old);
		}
	}

	/** Test hook: allows injecting a crash text state without reflection hacks. */
	@VisibleForTesting
	public void setTextStateForTesting(CrashTextState state) {
		this.textState = state;
	}

	/** Test hook: allows injecting a TextStamper without capture(). */
	@VisibleForTesting
	public void setTextStamperForTesting(TextStamper stamper) {
		this.textStamper = stamper;
	}

	/** Returns the glitch plan for the given step (1-3). Empty list if not yet applied. */
	public List<GlitchOp> getLastGlitchPlan(int stepIndex) {
		if (stepIndex < 1 || stepIndex > 3 || this.lastGlitchPlans[stepIndex] == null) {
			return List.of();
		}
		return this.lastGlitchPlans[stepIndex];
	}

	/**
	 * Closes a texture safely, deferring to the render thread if needed. Swallowing exceptions
	 * keeps teardown paths safe during resource close.
	 */
	public static void closeTextureSafely(DynamicTexture texture) {
		if (texture == null) {
			return;
		}
		// GL objects may only be freed on the render thread, so other threads queue the close.
		if (RenderSystem.isOnRenderThread()) {
			try {
				texture.close();
			} catch (Throwable ignored) {
			}
		} else {
			RenderSystem.recordRenderCall(() -> {
				try {
					texture.close();
				} catch (Throwable ignored) {
				}
			});
		}
	}

	/**
	 * Maps viewport height to a baked integer pixel scale ({@code height / 1080.0 * 6}, minimum 1).
	 * At 1080p this yields 6; at 4K this yields 12; at 720p this yields 4.
	 */
	public static int computeBakedScale(int viewportHeight) {
		// e.g. 1440 / 1080 * 6 = 8; heights below 90 would round to 0 and are clamped to 1.
		return Math.max(1, (int) Math.round(viewportHeight / 1080.0 * 6.0));
	}

	/**
	 * Converts a baked pixel scale to the integer multiplier needed for the active {@link GlyphSource},
	 * maintaining the same apparent letter pixel-height on-screen regardless of which font is loaded.
	 * Scales relative to an 8-pixel cell height; non-positive heights fall back to 8.
	 */
	public static int computeGlyphScale(int bakedScale, int activeGlyphCellHeight) {
		final int ORIGINAL_CELL_HEIGHT = 8;
		int ch = activeGlyphCellHeight > 0 ? activeGlyphCellHeight : ORIGINAL_CELL_HEIGHT;
		// e.g. baked 6 with a 16-pixel cell gives round(3.0) = 3, keeping 48 pixels of glyph
		// height.
		return Math.max(1, (int) Math.round(bakedScale * (double) ORIGINAL_CELL_HEIGHT / ch));
	}
}
