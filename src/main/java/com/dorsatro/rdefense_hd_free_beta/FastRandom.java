package com.dorsatro.rdefense_hd_free_beta;

/**
 * Small xorshift generator for the game's effects and spawn choices; cheaper than
 * java.util.Random and shared by everything.
 */
public final class FastRandom {
	private static int seed = 1;

	public static void init() {
		seed = (int)System.nanoTime() | 1;
	}

	/** A value from 0 to bound - 1; bound must be above 0. */
	public static int nextInt(int bound) {
		seed ^= seed << 13;
		seed ^= seed >>> 17;
		seed ^= seed << 5;
		return (seed >>> 1) % bound;
	}
}
