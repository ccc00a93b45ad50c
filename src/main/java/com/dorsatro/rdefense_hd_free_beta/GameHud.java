/*
 * Draws the status line at the top of the screen: money and health right-aligned near the right
 * edge, level centred, bonus and score on the left. init creates the entries and resets the frame
 * counter, so it must run before draw. Each draw first moves pending score amounts from game event
 * list 1 into the score entry, then gives every entry the number of state updates since the
 * previous draw.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

// The hud at top of screen
public final class GameHud {
  // layout constants
  private static final int BONUS_X = C.GRID_PIXEL_SIZE / 8;
  /**
   * These constants are computed once when the class is initialised, from the C values at that
   * moment; later changes to C do not move the HUD.
   */
  private static final int BONUS_Y = C.GRID_PIXEL_SIZE / 2;
  private static final int HEALTH_X = C.PIXEL_WIDTH - C.GRID_PIXEL_SIZE / 8;
  private static final int HEALTH_Y = C.GRID_PIXEL_SIZE;
  private static final int LEVEL_X = C.PIXEL_WIDTH / 2;
  private static final int LEVEL_Y = BONUS_Y;
  private static final int MONEY_X = C.PIXEL_WIDTH - C.GRID_PIXEL_SIZE / 4;
  private static final int MONEY_Y = BONUS_Y;
  private static final int SCORE_X = BONUS_X;
  private static final int SCORE_Y = HEALTH_Y;

  // HUD entries
  private static HudEntry bonus;
  private static HudEntry health;
  private static HudEntry money;
  private static HudEntry level;
  private static HudEntry score;

  private static int last_state_idx;

  // initialize HUD elements
  public static void init(Activity activity, int difficulty_level) {
    health = new HudEntry("", false);
    health.setPrefixImage(ImageLoader.loadResource(activity, R.drawable.heart));
    money = new HudEntry("$:", false);
    level = new HudEntry("Level:", true);
    level.setFader(true);
    score = new HudEntry("Score:", false);
    bonus = new HudEntry("Bonus:", false);
    last_state_idx = 0;
  }

  // draw the HUD elements
  public static void draw(Canvas canvas, Paint paint, GameState game_state) {
    // For example, a previous index of 100 and a current one of 103 give 3 frames. After init, the
    // first draw counts from 0.
    int frames = game_state.getStateIndex() - last_state_idx;
    last_state_idx = game_state.getStateIndex();

    // move pending amounts from event list 1 (var 6) into the score adder
    GameEvent e = game_state.getGameEventList(1);
    while (e != null) {
      if (e.var[6] > 0) {
        int score_add = e.var[6];
        // Zeroing the value ensures each amount is added to the score only once, however many
        // draws follow.
        e.var[6] = 0;
        score.appendAdder(score_add);
      }
      e = e.next;
    }

    paint.setTextAlign(Paint.Align.RIGHT);
    paint.setTypeface(Typeface.DEFAULT_BOLD);

    // draw the hud elements
    money.draw(canvas, paint, MONEY_X, MONEY_Y, frames, game_state.getMoney());
    health.draw(canvas, paint, HEALTH_X, HEALTH_Y, frames, game_state.getHealth());
    paint.setTextAlign(Paint.Align.CENTER);
    level.draw(canvas, paint, LEVEL_X, LEVEL_Y, frames, game_state.getDifficultyLevel(),
        game_state.getLevelData().getLevelNum());
    paint.setTextAlign(Paint.Align.LEFT);
    bonus.draw(canvas, paint, BONUS_X, BONUS_Y, frames, game_state.getEnemyKillBonus());
    score.draw(canvas, paint, SCORE_X, SCORE_Y, frames, game_state.getScore());

    // Restores the default typeface; the text alignment is left at LEFT.
    paint.setTypeface(Typeface.DEFAULT);
  }
}
