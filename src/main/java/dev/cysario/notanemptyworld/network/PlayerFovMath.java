package dev.cysario.notanemptyworld.network;

public final class PlayerFovMath {
	private PlayerFovMath() {
	}

	/**
	 * The diagonal half-angle of the rectangular viewport uses tan(diag) = sqrt(tanH^2 + tanV^2),
	 * with tanH = tanV * aspect.
	 */
	public static float computeDiagonalHalfAngleDegrees(double verticalFovDegrees, double aspectRatio) {
		// Half of the vertical FOV in radians. For example, 70 degrees becomes 35 degrees, and
		// tan(35°) ≈ 0.700.
		double halfVRad = Math.toRadians(verticalFovDegrees / 2.0);
		double tanV = Math.tan(halfVRad);
		double tanH = tanV * aspectRatio;
		// With aspect 16/9, tanH ≈ 1.245. The square root of (1.245² + 0.700²) ≈ 1.428, and atan
		// gives about 55.0 degrees.
		double halfDiagRad = Math.atan(Math.sqrt(tanH * tanH + tanV * tanV));
		return (float) Math.toDegrees(halfDiagRad);
	}
}
