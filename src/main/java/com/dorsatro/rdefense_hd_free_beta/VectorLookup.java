package com.dorsatro.rdefense_hd_free_beta;

/**
 * A lookup table for whole-degree angles in screen coordinates (y grows downward, so 270 points
 * up): arctangent for turning a vector into an angle.
 */
public final class VectorLookup {
	private static final int ATAN_STEPS = 256;
	private static int[] atan_table;

	public static void init() {
		if (atan_table == null) {
			atan_table = new int[ATAN_STEPS + 1];
			for (int i = 0; i <= ATAN_STEPS; i++) {
				atan_table[i] = (int)Math.round(Math.toDegrees(Math.atan((double)i / ATAN_STEPS)));
			}
		}
	}

	/** The angle from 0 to 359 of the vector (dx, dy); (0, 0) gives 0. */
	public static int angle(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int base;
		if (ax >= ay) {
			base = ax == 0 ? 0 : atan_table[(int)((long)ay * ATAN_STEPS / ax)];
		} else {
			base = 90 - atan_table[(int)((long)ax * ATAN_STEPS / ay)];
		}
		int angle;
		if (dx >= 0) {
			angle = dy >= 0 ? base : 360 - base;
		} else {
			angle = dy >= 0 ? 180 - base : 180 + base;
		}
		return angle % 360;
	}
}
