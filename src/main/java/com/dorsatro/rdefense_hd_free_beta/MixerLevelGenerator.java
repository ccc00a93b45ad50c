/*
 * Declares an empty final class that has no fields or methods.
 */
package com.dorsatro.rdefense_hd_free_beta;

public final class MixerLevelGenerator {
}
