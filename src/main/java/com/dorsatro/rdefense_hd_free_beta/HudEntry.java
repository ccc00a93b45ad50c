/*
 * Renders a HUD line of a prefix, a number (or two joined by a dash) and queued "+N" amounts, and
 * fillString rebuilds that text backward from the end of a char buffer. Each draw first advances
 * the animation by the given frame count, fading or counting toward the new value, then draws
 * white text over a black shadow. While amounts are queued, drawAdder counts them into the main
 * value instead.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class HudEntry {

	private static final int ADDER_SIZE = 5;
	private static final int SKIP_FRAMES = 1;
	private static final int ADDER_HOLD_FRAMES = 15;
	private static final int ADDER_MODE_HOLDING = 1;
	private static final int ADDER_MODE_TICKING = 2;
	private static final char[] char_map = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	private static final int MAX_ADDER = 5;
	private static final int MAX_INT_DIGITS = 13;
	/**
	 * adder[0] is the amount being counted in, and cur_adder is how many slots are in use.
	 */
	private AdderEntry[] adder;
	private int cur_adder;
	private int adder_mode;
	private int last_value;
	private int last_first_value;
	private int skip_frames;
	private String prefix;
	private char[] str;
	private int str_offset;
	private int alpha;
	private boolean fader;
	private boolean has_two_values;
	private Bitmap img;
	
	private class AdderEntry {
		public int value;
	}
	
	
	public HudEntry(String _prefix, boolean _has_two_values) {
		has_two_values = _has_two_values;
		last_value = 0;
		last_first_value = 0;
		skip_frames = SKIP_FRAMES;
		prefix = _prefix;
		cur_adder = 0;
		adder = new AdderEntry[MAX_ADDER];
		for (int i = 0; i < MAX_ADDER; ++i) {
			adder[i] = new AdderEntry();
		}
		str = new char[prefix.length() + (ADDER_SIZE + 2) * MAX_ADDER + 10];
		fillString();
		alpha = 255;
		fader = false;
		img = null;
	}
	
	public void setFader(boolean _fader) {
		fader = _fader;
	}
	
	public void setPrefixImage(Bitmap _img) {
		img = _img;
	}
	
	private void drawShadowChars(Canvas canvas, Paint paint, int x, int y) {
		paint.setARGB(alpha, 0, 0, 0);
		canvas.drawText(str, str_offset, str.length - str_offset, x + 1, y + 1, paint);
		paint.setARGB(alpha, 255, 255, 255);
		canvas.drawText(str, str_offset, str.length - str_offset, x, y, paint);
	}
	
	/**
	 * Writes |val| leftward ending at offset, with commas between groups of three digits, stopping
	 * at leading zeros or after max_size digits, and returns the next free index; 1234 gives
	 * "1,234" and 0 gives "0".
	 */
	private int makeNumber(int val, int offset, int max_size) {
		if (val < 0) {
			val = -val;
		}
		for (int i = 0; i < max_size; ++i) {
			int digit = val % 10;
			if (digit == 0 && i != 0 && val < 10)
				break;
			if (i > 0 && i % 3 == 0) {
				str[offset--] = ',';
			}
			str[offset--] = char_map[digit];
			val /= 10;
		}
		return offset;
	}
	
	private void fillString() {
		str_offset = str.length - 1;
		// Adders go last to first, so adder[0] ends up nearest the main value, each shown as "
		// +N".
		for (int i = cur_adder - 1; i >= 0; --i) {
			str_offset = makeNumber(adder[i].value, str_offset, ADDER_SIZE);
			str[str_offset--] = '+';
			str[str_offset--] = ' ';
		}
		str_offset = makeNumber(last_value, str_offset, MAX_INT_DIGITS);
		if (has_two_values) {
			str[str_offset--] = '-';
			str_offset = makeNumber(last_first_value, str_offset, 10);
		}
		for (int i = prefix.length() - 1; i >= 0; --i) {
			str[str_offset--] = prefix.charAt(i);
		}
		++str_offset;		
	}
	
	public void draw(Canvas canvas, Paint paint, int x, int y, int frames, int value) {
		draw(canvas, paint, x, y, frames, last_first_value, value);
	}
	
	public void draw(Canvas canvas, Paint paint, int x, int y, int frames, int first_value, int value) {
		if (cur_adder != 0) {
			drawAdder(canvas, paint, x, y, frames);
			return;
		}
		while (--frames >= 0) {
			if (fader) {
				// Fading out takes 32 frames at 8 per frame, and the new value is swapped in only
				// at alpha 0 before it fades back in.
				if (last_value != value) {
					if (alpha > 0) {
						alpha -= 8;
						if (alpha < 0)
							alpha = 0;
					} else {
						last_value = value;
						last_first_value = first_value;
						fillString();
					}
				} else {
					if (alpha < 255) {
						alpha += 8;
						if (alpha > 255)
							alpha = 255;
					}
				}
			} else {
				// Without fading, the value ticks every SKIP_FRAMES + 1 frames through nextStep.
				if (--skip_frames < 0) {
					if (last_value != value) {
						last_value = nextStep(last_value, value);
						fillString();
					}
					skip_frames = SKIP_FRAMES;
				}
			}
		}		
		if (img != null) {
			canvas.drawBitmap(img, x - ImageLoader.getWidth(img), y - C.GRID_PIXEL_SIZE * 3 / 10, paint);
			// With a prefix image, the text is centered beside it, and the Paint is left
			// right-aligned afterward.
			paint.setTextAlign(Paint.Align.CENTER);
			drawShadowChars(canvas, paint,
					x - C.GRID_PIXEL_SIZE * 17 / 40, 
					y + C.GRID_PIXEL_SIZE * 3 / 20);
			paint.setTextAlign(Paint.Align.RIGHT);
		} else {
			drawShadowChars(canvas, paint, x, y);
		}
	}

	
	public void drawAdder(Canvas canvas, Paint paint, int x, int y, int frames) {
		while (--frames >= 0) {
			if (--skip_frames < 0) {
				if (adder_mode == ADDER_MODE_HOLDING)
					adder_mode = ADDER_MODE_TICKING;
				skip_frames = SKIP_FRAMES;
				// Both calls move by the same step in opposite directions, so the sum stays
				// constant: an adder of 250 adds 100, 100, then 50 in steps of 10.
				last_value = nextStep(last_value, last_value + adder[0].value);
				adder[0].value = nextStep(adder[0].value, 0);
				fillString();
			}
		}
		drawShadowChars(canvas, paint, x, y);
		// Once the last adder empties, normal ticking resumes; otherwise the next adder waits 8
		// frames before counting.
		if (adder[0].value == 0) {
			popAdder();
			if (cur_adder == 0) {
				skip_frames = SKIP_FRAMES;
			} else {
				skip_frames = 7;
				adder_mode = ADDER_MODE_HOLDING;
			}
			fillString();
		}
	}
	
	public void appendAdder(int amount) {
		// When every slot is full, extra amounts merge into the last slot.
		if (cur_adder >= MAX_ADDER) {
			adder[MAX_ADDER - 1].value += amount;
		} else {
			adder[cur_adder].value = amount;
			++cur_adder;
			if (cur_adder == 1) {
				adder_mode = ADDER_MODE_HOLDING;
				skip_frames = ADDER_HOLD_FRAMES;
			}
		}
		fillString();
	}
	
	private void popAdder() {
		for (int i = 1; i < MAX_ADDER; ++i) {
			adder[i - 1].value = adder[i].value;
		}
		--cur_adder;
	}
	
	// Moves current one step toward target; the step grows with the distance.
	private int nextStep(int current, int target) {
		int diff = target - current;
		if (diff == 0)
			return target;
		int mult = 1;
		if (diff < 0) {
			mult = -1;
			diff = -diff;
		}
		// The step is the largest power of ten not above the distance, capped at 100000, so it
		// never overshoots: from 0 to 2500 the steps are 1000, 1000, then 100 five times.
		if (diff < 1000) {
			if (diff < 10)
				current += mult;
			else if (diff < 100)
				current += mult * 10;
			else
				current += mult * 100;
		} else if (diff < 100000) {
			if (diff < 10000)
				current += mult * 1000;
			else
				current += mult * 10000;
		} else {
			current += mult * 100000;
		}
		return current;
	}
}
