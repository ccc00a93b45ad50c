/*
 * Draws and hit-tests a fast forward button near the bottom-left of the screen. The constructor
 * places the bounds from the grid size. The first instance also renders a two-triangle bitmap that
 * every later instance shares. fingerDown records whether a press started inside the bounds while
 * run_mode is 0 or 4. fingerUp checks the release position again only for such a press, so the
 * press and the release must both land inside. draw shows the image steadily in mode 0 and
 * blinking in mode 4.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * The fast forward button.
 */
public final class FastFwdButton {
	private static final int BUTTON_HPAD = C.GRID_PIXEL_SIZE*2;
	private static final int BUTTON_VPAD = C.GRID_PIXEL_SIZE/2;

	private static final int HPAD = C.GRID_PIXEL_SIZE/12;
	private static final int VPAD = C.GRID_PIXEL_SIZE/6;

	private static final int BUTTON_WIDTH = C.GRID_PIXEL_SIZE;
	private static final int BUTTON_HEIGHT = C.GRID_PIXEL_SIZE;

	private static final int BUTTON_COLOR = 0xa0a00000;

	private static final int PRESS_PAD = BUTTON_VPAD;

	private Rect bounds = new Rect();
	private static Bitmap ff_img;
	
	private boolean pressed_inside;

	public FastFwdButton(final Paint paint) {
		bounds.left = BUTTON_HPAD;
		bounds.right = bounds.left+BUTTON_WIDTH;
		bounds.bottom = C.PIXEL_HEIGHT-BUTTON_VPAD;
		bounds.top = bounds.bottom-BUTTON_HEIGHT;

		if(ff_img == null) {
			/* Create the image to draw */
			ff_img = Bitmap.createBitmap(BUTTON_WIDTH, BUTTON_HEIGHT, Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(ff_img);

			// This sets the caller's paint color, and the paint keeps that color after the
			// constructor returns.
			paint.setColor(BUTTON_COLOR);
			Path p = new Path();
			p.moveTo(0, VPAD);
			// The first triangle's tip stops HPAD/2 short of center and the second begins HPAD/2
			// past it, which leaves a gap of HPAD between them.
			p.lineTo((BUTTON_WIDTH-HPAD)/2, BUTTON_HEIGHT/2);
			p.lineTo(0, BUTTON_HEIGHT-VPAD);
			c.drawPath(p, paint);
			p = new Path();
			p.moveTo((BUTTON_WIDTH+HPAD)/2, VPAD);
			p.lineTo(BUTTON_WIDTH, BUTTON_HEIGHT/2);
			p.lineTo((BUTTON_WIDTH+HPAD)/2, BUTTON_HEIGHT-VPAD);
			c.drawPath(p, paint);
		}
	}

	public void fingerDown(final int xpos, final int ypos, final int run_mode) {
		// PRESS_PAD widens the touch area on each side beyond the drawn square.
		pressed_inside = (run_mode == 0 ||  run_mode == 4) && (ypos >= bounds.top-PRESS_PAD)
			&& (ypos <= bounds.bottom+PRESS_PAD) && (xpos >= bounds.left-PRESS_PAD)
			&& (xpos <= bounds.right+PRESS_PAD);
	}
	
	/* Returns true if the button was hit */
	public boolean fingerUp(final int xpos, final int ypos, final int run_mode) {
		if(pressed_inside) {
			fingerDown(xpos, ypos, run_mode);
		}
		return pressed_inside;
	}
	
	int frame_idx;
	public void draw(final Canvas c, final Paint paint, final int run_mode) {
		frame_idx++;
		// The bit frame_idx&4 flips every 4 calls, so in mode 4 the image shows for 4 frames, then
		// hides for 4.
		if(run_mode == 0 || (run_mode == 4 && (frame_idx&4) == 0)) {
			c.drawBitmap(ff_img, bounds.left, bounds.top, paint);
		}
	}
}
