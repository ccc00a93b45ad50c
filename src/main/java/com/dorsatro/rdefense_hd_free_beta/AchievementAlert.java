/*
 * Draws an on-screen banner announcing an earned achievement, moving one step through a state
 * machine per draw call. All per-alert progress lives in the GameEvent's var array: var[0] is the
 * achievement id, var[1] the frame count within the current state and var[2] the state, and draw
 * reads, advances and writes them back each call. A white outline is traced around the box and
 * then erased, after which the box holds, fades out, and finally nothing is drawn until
 * ev.finished is set. The box rectangle is static, built on the first draw from C.PIXEL_WIDTH and
 * shared by every alert.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class AchievementAlert {

	private static final int FADE_FRAMES = 30;
	private static final int SHINE_FRAMES = 5;
	private static final int HOLD_FRAMES = 50;
	private static final int HOLD_OFF_FRAMES = 20;
	/**
	 * stretched outline states
	 */
	private static final int STATE_FILL_TL = 0;
	private static final int STATE_FILL_BR = 1;
	private static final int STATE_UNFILL_TL = 2;
	private static final int STATE_UNFILL_BR = 3;
	/**
	 * steady state (nothing to draw except background box)
	 */
	private static final int STATE_HOLD = 4;
	private static final int STATE_FADE = 5;
	private static final int STATE_HOLD_OFF = 6;

	private static final int PAD = 10;
	private static final int TITLE_X_PAD = 10;
	private static final int TITLE_Y_PAD = 20;
	private static final int NAME_X_PAD = 20;
	private static final int NAME_Y_PAD = 40;
	private static final int HEIGHT = 50;
	private static final int WIDTH = 250;
	private static final int BG_COLOR = 0x000000;
	private static final int BG_ALPHA = 208;
	private static final int TITLE_COLOR = 0xFFFF00;
	private static final int NAME_COLOR = 0xFFFFFF;
	
	private static Rect rect;

	
	public static void draw(Canvas canvas, Paint paint, GameEvent ev) {
	
		if (rect == null) 
			initialize();
	
		int state = ev.var[2];
		// Each state lasts its frame constant in calls: when frame reaches it, frame is stored as
		// 0, so the next call starts at 1.
		int frame = ev.var[1] + 1;
		int alpha = 255;
		
		float oldWidth = paint.getStrokeWidth();
		
		if (state == STATE_FADE)
			alpha -= (255 * frame / FADE_FRAMES);

		if (state != STATE_HOLD_OFF) {
			drawMain(canvas, paint, alpha, ev.var[0]);
			paint.setColor(0xFFFFFFFF);
			paint.setStrokeWidth(3.0f);
		}

		// The part of each edge drawn so far, e.g. frame 2 of 5 gives 250*2/5 = 100 px across and
		// 50*2/5 = 20 px down.
		int hlength = (rect.right - rect.left) * frame / SHINE_FRAMES;
		int vlength = (rect.bottom - rect.top) * frame / SHINE_FRAMES;
		
		switch (state) {
			
			case STATE_FILL_TL:
				canvas.drawLine(rect.left, rect.top, rect.left + hlength, rect.top, paint);
				canvas.drawLine(rect.left, rect.top, rect.left, rect.top + vlength, paint);
				if (frame >= SHINE_FRAMES) {
					frame = 0;
					state = STATE_FILL_BR;
				}
				break;
				
			case STATE_FILL_BR:
				// Top and left edges are now full while the bottom and right edges grow.
				canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
				canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
				canvas.drawLine(rect.left, rect.bottom, rect.left + hlength, rect.bottom, paint);
				canvas.drawLine(rect.right, rect.top, rect.right, rect.top + vlength, paint);
				if (frame >= SHINE_FRAMES) {
					frame = 0;
					state = STATE_UNFILL_TL;
				}
				break;
				
			case STATE_UNFILL_TL:
				// The top and left edges shrink toward their far ends, as the bottom and right
				// stay full.
				canvas.drawLine(rect.left + hlength, rect.top, rect.right, rect.top, paint);
				canvas.drawLine(rect.left, rect.top + vlength, rect.left, rect.bottom, paint);
				canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
				canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
				if (frame >= SHINE_FRAMES) {
					frame = 0;
					state = STATE_UNFILL_BR;
				}
				break;
				
			case STATE_UNFILL_BR:
				canvas.drawLine(rect.left + hlength, rect.bottom, rect.right, rect.bottom, paint);
				canvas.drawLine(rect.right, rect.top + vlength, rect.right, rect.bottom, paint);
				if (frame >= SHINE_FRAMES) {
					frame = 0;
					state = STATE_HOLD;
				}
				break;

			case STATE_HOLD:
				if (frame >= HOLD_FRAMES) {
					frame = 0;
					state = STATE_FADE;
				}
				break;

			case STATE_FADE:
				if (frame >= FADE_FRAMES) {
					frame = 0;
					state = STATE_HOLD_OFF;
				}
				break;

			case STATE_HOLD_OFF:
				if (frame >= HOLD_OFF_FRAMES)
					ev.finished = true;
				break;
				
		}
		// Tests the state on entry, not the local one, which FADE may have just switched to
		// HOLD_OFF; that matches the branch that set the 3 px width.
		if (ev.var[2] != STATE_HOLD_OFF) 
			paint.setStrokeWidth(oldWidth);
		
		ev.var[1] = frame;
		ev.var[2] = state;
	}

	
	private static void initialize() {
		rect = new Rect();
		// Puts the 250 x 50 box 10 px from the top and right edges of the screen.
		rect.right = C.PIXEL_WIDTH - PAD;
		rect.left = rect.right - WIDTH;
		rect.top = PAD;
		rect.bottom = rect.top + HEIGHT;
	}
	
	
	private static void drawMain(Canvas canvas, Paint paint, int alpha, int achievement_id) {
		
		paint.setColor(BG_COLOR);
		// setAlpha after setColor supplies the alpha missing from the colour constants; the box
		// stays translucent, e.g. 208 of 255 at full alpha.
		paint.setAlpha(alpha * BG_ALPHA / 255);
		canvas.drawRect(rect, paint);

		paint.setColor(TITLE_COLOR);
		paint.setAlpha(alpha);
		canvas.drawText("Achievement Earned:", rect.left + TITLE_X_PAD, rect.top + TITLE_Y_PAD, paint);
		paint.setColor(NAME_COLOR);
		paint.setAlpha(alpha);
		canvas.drawText(AchievementData.getName(achievement_id), rect.left + NAME_X_PAD, rect.top + NAME_Y_PAD, paint);
	}
	
}
