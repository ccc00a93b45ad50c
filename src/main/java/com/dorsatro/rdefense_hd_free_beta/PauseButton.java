/*
 * Draws and hit-tests an on-screen button placed one half grid cell in from the bottom-left
 * corner. It responds only in run modes 0, 3 and 4. A press counts only if both fingerDown and
 * fingerUp land inside the bounds widened by PRESS_PAD. Each active draw advances frame_index,
 * which drives the pulsing alpha of the play triangle.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

// Pause button: shows a pause icon in run modes 0 and 4, and a pulsing
// play triangle in run mode 3.
public final class PauseButton {

  /**
   * The pulse alpha ranges from 0x80 to 0x80 + 0x7F = 0xFF.
   */
  private static final int MIN_ALPHA = 0x80;
  private static final int ALPHA_RANGE = 0x7F;

  private static final int BUTTON_COLOR = 0xA0A00000;

  private static final int BUTTON_HPAD = (C.GRID_PIXEL_SIZE / 2);
  private static final int BUTTON_VPAD = (C.GRID_PIXEL_SIZE / 2);
  private static final int BUTTON_WIDTH = C.GRID_PIXEL_SIZE;
  private static final int BUTTON_HEIGHT = C.GRID_PIXEL_SIZE;
  /**
   * Both the inset from the button's edge and the gap between the two pause bars.
   */
  private static final int PAUSE_GAP = C.GRID_PIXEL_SIZE / 5;
  private static final int PRESS_PAD = (BUTTON_HPAD);

  private Rect bounds;

  private Rect pause_rect1, pause_rect2;
  private Path triangle;

  private boolean pressed_inside;

  private int frame_index;

  public PauseButton() {
    bounds = new Rect();
    bounds.left   = BUTTON_HPAD;
    bounds.right  = bounds.left + BUTTON_WIDTH;
    bounds.bottom = C.PIXEL_HEIGHT - BUTTON_VPAD;
    bounds.top    = bounds.bottom - BUTTON_HEIGHT;

    pause_rect1 = new Rect();
    pause_rect2 = new Rect();

    pause_rect1.top    = bounds.top + PAUSE_GAP;
    pause_rect1.bottom = bounds.bottom - PAUSE_GAP;
    pause_rect1.left   = bounds.left + PAUSE_GAP;
    // For example, with left = 10, right = 30 and a gap of 4, bar 1 ends at (10 + 30 - 4) / 2 = 18
    // and bar 2 starts at 44 / 2 = 22, leaving a gap of 4 centred on 20.
    pause_rect1.right  = (bounds.left + bounds.right - PAUSE_GAP) / 2;

    pause_rect2.top    = pause_rect1.top;
    pause_rect2.bottom = pause_rect1.bottom;
    pause_rect2.left   = (bounds.left + bounds.right + PAUSE_GAP) / 2;
    pause_rect2.right  = bounds.right - PAUSE_GAP;

    triangle = new Path();
    // The triangle fills the full bounds with no inset and points right.
    triangle.moveTo(bounds.left,  bounds.top);
    triangle.lineTo(bounds.right, (bounds.top + bounds.bottom) / 2);
    triangle.lineTo(bounds.left,  bounds.bottom);
  }

  public void fingerDown(int xpos, int ypos, int run_mode) {
    pressed_inside = isActive(run_mode)
           && ypos >= bounds.top - PRESS_PAD && ypos <= bounds.bottom + PRESS_PAD
           && xpos >= bounds.left - PRESS_PAD && xpos <= bounds.right + PRESS_PAD;
  }

  public boolean fingerUp(int xpos, int ypos, int run_mode) {
    if (pressed_inside) {
      // Rerunning the hit test at the release point cancels a press that was dragged off the
      // button. A press that began outside stays false.
      fingerDown(xpos, ypos, run_mode);
    }

    return pressed_inside;
  }

  public void draw(Canvas canvas, Paint paint, int run_mode) {
    if (isActive(run_mode)) {
      frame_index += 16;
      paint.setColor(BUTTON_COLOR);

      if ((run_mode == 0)
       || (run_mode == 4)) {
        canvas.drawRect(pause_rect1, paint);
        canvas.drawRect(pause_rect2, paint);
      } else if (run_mode == 3) {
        // Pulse the alpha up and down between MIN_ALPHA and MIN_ALPHA + ALPHA_RANGE:
        int index = frame_index % (ALPHA_RANGE * 2);
        // For example, frame_index 200 gives index 200, which folds to 254 - 200 = 54, so the
        // alpha is 128 + 54 = 182.
        if (index > ALPHA_RANGE) {
          index = (ALPHA_RANGE * 2) - index;
        }
        paint.setAlpha(MIN_ALPHA + index);
        canvas.drawPath(triangle, paint);
        // Resets the shared paint so later drawing is not faded.
        paint.setAlpha(0xFF);
      }
    }
  }

  private boolean isActive(int run_mode) {
    return (run_mode == 0)
        || (run_mode == 3)
        || (run_mode == 4);
  }

}
