/*
 * Draws the end-of-level score tally as a frame-driven state machine, called once per frame with a
 * GameEvent whose var array holds the frame counter and state (slots 0 and 1, written back each
 * call) and the scores to show (slots 2 to 7, only read). The background fades in, then the score
 * lines appear one by one. The total then counts up from the original score to the original plus
 * all bonuses, holds, and fades out. On the last fade frame it sets ev.finished. The formatted
 * strings and the background rect are static, so every event drawn through this class shares them.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class ScoreOverlay {
	private final static int LABEL_X = 50;
	private final static int VALUE_X = 350;
	private final static int VALUE_WIDTH = 100;
	private final static int LINE_GAP = 20;
	private final static int BOTTOM_BORDER = 50;
	private final static int RECT_BORDER = 7;
	/**
	 * Created on first draw; left, right and bottom stay fixed, while top is recomputed every
	 * frame from the number of rows.
	 */
	private static Rect rect;
	private final static int COLUMN_COLOR = 0xffffff00;
	private final static int TOTAL_COLOR = 0xffffffff;
	
	private final static int FADE_FRAMES = 30;
	private final static int HOLD_FRAMES = 60;
	private final static int COUNTDOWN_FRAMES = 45;
	private final static int SHOW_FRAMES = 15;
	
	private final static int DRAW_ADD = 1;
	private final static int DRAW_WON = 2;
	private final static int DRAW_HEALTH = 4;
	private final static int DRAW_MONEY = 8;
	private final static int DRAW_PERFECT = 16;
	private final static int DRAW_TOTAL = 32;
	
	private final static int STATE_NEW = 0;
	private final static int STATE_ADD = 1;
	private final static int STATE_WON = 2;
	private final static int STATE_HEALTH = 3;
	private final static int STATE_MONEY = 4;
	private final static int STATE_PERFECT = 5;
	private final static int STATE_COUNTDOWN_PAUSE = 6;
	private final static int STATE_COUNTDOWN = 7;
	private final static int STATE_HOLD = 8;
	private final static int STATE_FADE = 9;

    /**
     * Filled once when STATE_NEW ends and nulled when the fade completes, so the same strings are
     * reused on every frame in between.
     */
    private static String add_string, health_string, money_string, perfect_string, total_string, won_string;
	
	public static void draw(Canvas canvas, Paint paintbrush, GameEvent ev) {
		// Cleared on every call, so the event stays unfinished until the fade branch sets it on
		// its final frame.
		ev.finished = false;
		int frame = ev.var[0];
		++frame;
		int state = ev.var[1];
		int tmporiginal = ev.var[2];
		int tmpadd = ev.var[3];
		int tmpwon = ev.var[4];
		int tmphealth = ev.var[5];
		int tmpperfect = ev.var[6];
		int tmpmoney = ev.var[7];
		int alpha = 255;
		// Score and total rows are always counted; a victory adds three rows (won, health, money)
		// and a perfect game adds one more.
		int n_rows = 2;
		int draw_items = 0;
		if (tmpwon > 0) n_rows += 3;
		if (tmpperfect > 0) ++n_rows;
		if (rect == null) initRect();
		switch (state) {
		case STATE_COUNTDOWN:
			int bonus_total = tmpadd + tmpwon + tmphealth + tmpmoney + tmpperfect;
			draw_items = DRAW_ADD | DRAW_WON | DRAW_HEALTH | DRAW_MONEY | DRAW_PERFECT | DRAW_TOTAL;
			if (frame > COUNTDOWN_FRAMES) {
				frame = 0;
				state = STATE_HOLD;
			} else {
				// Grows linearly with the frame; for example, bonuses of 1000 at frame 9 give 1000
				// * 9 / 45 = 200 added to the original score.
				bonus_total = bonus_total * frame / COUNTDOWN_FRAMES;
			}
			total_string = NumberFormatter.format(tmporiginal + bonus_total);
			break;
		case STATE_FADE:
			if (frame >= FADE_FRAMES) {
				ev.finished = true;
				// The strings are nulled only after draw_items is left at zero, so no line on this
				// final frame reads them.
				add_string = total_string = won_string = health_string = money_string = perfect_string = null;
			} else {
				draw_items = DRAW_ADD | DRAW_WON | DRAW_HEALTH | DRAW_MONEY | DRAW_PERFECT | DRAW_TOTAL;
			}
			// Goes from 255 down to 0; frame 15 gives 255 - 127 = 128, and frame 30 gives 0 on the
			// finishing frame.
			alpha = 255 - (255 * frame / FADE_FRAMES);
			break;
		case STATE_HOLD:
			draw_items = DRAW_ADD | DRAW_WON | DRAW_HEALTH | DRAW_MONEY | DRAW_PERFECT | DRAW_TOTAL;
			if (frame > HOLD_FRAMES) {
				frame = 0;
				state = STATE_FADE;
			}
			break;
		// Only the background is drawn here (draw_items stays 0), fading in over 15 frames; the
		// strings are formatted once, as the state is left.
		case STATE_NEW:
			if (frame > SHOW_FRAMES) {
				frame = 0;
				state = STATE_ADD;
				add_string = NumberFormatter.format(tmpadd);
				total_string = NumberFormatter.format(tmporiginal);
				won_string = NumberFormatter.format(tmpwon);
				health_string = NumberFormatter.format(tmphealth);
				money_string = NumberFormatter.format(tmpmoney);
				perfect_string = NumberFormatter.format(tmpperfect);
			} else {
				alpha = 255 * frame / SHOW_FRAMES;
			}
			break;
		case STATE_ADD:
			draw_items = DRAW_ADD;
			// Each reveal state lasts SHOW_FRAMES + 1 calls, because the counter must exceed 15.
			// Without a victory bonus, the won, health, money and perfect steps are skipped.
			if (frame > SHOW_FRAMES) {
				frame = 0;
				if (tmpwon > 0) {
					state = STATE_WON;
				} else {
					state = STATE_COUNTDOWN_PAUSE;
				}
			}
			break;
		case STATE_WON:
			draw_items = DRAW_ADD | DRAW_WON;
			if (frame > SHOW_FRAMES) {
				frame = 0;
				state = STATE_HEALTH;
			}
			break;
		case STATE_HEALTH:
			draw_items = DRAW_ADD | DRAW_WON | DRAW_HEALTH;
			if (frame > SHOW_FRAMES) {
				frame = 0;
				state = STATE_MONEY;
			}
			break;
		case STATE_MONEY:
			draw_items = DRAW_ADD | DRAW_WON | DRAW_HEALTH | DRAW_MONEY;
			if (frame > SHOW_FRAMES) {
				frame = 0;
				if (tmpperfect > 0) {
					state = STATE_PERFECT;
				} else {
					state = STATE_COUNTDOWN_PAUSE;
				}
			}
			break;
		case STATE_PERFECT:
			draw_items = DRAW_ADD | DRAW_WON | DRAW_HEALTH | DRAW_MONEY | DRAW_PERFECT;
			if (frame > SHOW_FRAMES) {
				frame = 0;
				state = STATE_COUNTDOWN_PAUSE;
			}
			break;
		case STATE_COUNTDOWN_PAUSE:
			draw_items = DRAW_ADD | DRAW_WON | DRAW_HEALTH | DRAW_MONEY | DRAW_PERFECT | DRAW_TOTAL;
			if (frame > SHOW_FRAMES) {
				frame = 0;
				state = STATE_COUNTDOWN;
			}
			break;
		}
		paintbrush.setColor(0xff000000);
		// The background uses three quarters of the current alpha, for example 255 - 63 = 192 when
		// fully visible.
		paintbrush.setAlpha(alpha - (alpha >> 2));
		canvas.drawRect(rect, paintbrush);
		paintbrush.setColor(COLUMN_COLOR);
		paintbrush.setAlpha(alpha);
		// Lines are stacked upward from the bottom border: with a victory and no perfect bonus,
		// n_rows is 5 and the first baseline is 100 pixels above PIXEL_HEIGHT - 50.
		int ypos = C.PIXEL_HEIGHT - BOTTOM_BORDER - n_rows * LINE_GAP;
		rect.top = ypos - LINE_GAP - RECT_BORDER;
		if ((draw_items & DRAW_ADD) != 0) {
			ypos = drawLine(canvas, paintbrush, ypos, "Score:", add_string);
		}
		// Bonus lines also need a positive value, so a zero bonus takes no visible row even when
		// its reveal step has been reached.
		if ((draw_items & DRAW_WON) != 0 && tmpwon > 0) {
			ypos = drawLine(canvas, paintbrush, ypos, "Victory Bonus:", won_string);
		}
		if ((draw_items & DRAW_HEALTH) != 0 && tmphealth > 0) {
			ypos = drawLine(canvas, paintbrush, ypos, "Remaining Health Bonus:", health_string);
		}
		if ((draw_items & DRAW_MONEY) != 0 && tmpmoney > 0) {
			ypos = drawLine(canvas, paintbrush, ypos, "Remaining Money Bonus:", money_string);
		}
		if ((draw_items & DRAW_PERFECT) != 0 && tmpperfect > 0) {
			ypos = drawLine(canvas, paintbrush, ypos, "Perfect Game Bonus:", perfect_string);
		}
		if ((draw_items & DRAW_TOTAL) != 0) {
			paintbrush.setColor(TOTAL_COLOR);
			paintbrush.setAlpha(alpha);
			// A separator is drawn just above the total line, spanning from the label column to
			// the right edge of the value column.
			canvas.drawLine(LABEL_X, ypos - LINE_GAP + 2, VALUE_X + VALUE_WIDTH, ypos - LINE_GAP + 2, paintbrush);
			ypos = drawLine(canvas, paintbrush, ypos, "Earned Reward Points", total_string);
		}
		ev.var[0] = frame;
		ev.var[1] = state;
		// The caller's Paint is shared, so its alpha is put back to opaque after any fading frame.
		if (alpha < 255) paintbrush.setAlpha(255);
	}
	
	/**
	 * Draws the label and value at the same baseline, in fixed columns, and returns the baseline
	 * for the next row.
	 */
	private static int drawLine(Canvas canvas, Paint paint, int ypos, String label, String value) {
		canvas.drawText(label, LABEL_X, ypos, paint);
		canvas.drawText(value, VALUE_X, ypos, paint);
		return ypos + LINE_GAP;
	}
	
	/**
	 * Runs once; C.PIXEL_HEIGHT must already hold the screen height, because the bottom edge is
	 * fixed from it here.
	 */
	private static void initRect() {
		rect = new Rect();
		rect.left = LABEL_X - RECT_BORDER;
		rect.right = VALUE_X + VALUE_WIDTH + RECT_BORDER;
		rect.top = 0;
		rect.bottom = C.PIXEL_HEIGHT - BOTTOM_BORDER + RECT_BORDER;
	}
}
