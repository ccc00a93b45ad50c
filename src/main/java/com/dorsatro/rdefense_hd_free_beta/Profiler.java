package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Canvas;

// Profiling is disabled in this build; every method is a no-op.
public final class Profiler {

  /**
   * Callers can keep their profiling calls; each one returns immediately and has no effect.
   */
  public static void init() {}

  public static void enable(boolean flag) {}

  public static void cleanup() {}

  public static void newFrame() {}

  public static void add(String label) {}

  public static void endFrame() {}

  public static void draw(Canvas canvas, GameState game_state, int frame_index) {}

  private static void makeNumber(int val) {}

}
