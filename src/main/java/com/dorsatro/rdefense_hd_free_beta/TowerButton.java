/*
 * Represents one tower-purchase button in a row along the bottom-right of the screen, with slot 0
 * rightmost. Three bitmaps (pressed, idle, disabled) are pre-rendered once per button, and draw
 * picks one from whether the player can afford the tower and whether it is being touched. Touch
 * handling is a sequence: fingerDown arms the button, fingerDrag returns the tower id once when
 * the finger moves more than 15 pixels, and fingerUp disarms it. The button size is static and
 * computed from the first tower built, so every button shares it.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class TowerButton {
	private final static int ANIMATE_FRAMES = 8;
	private final static int BUTTON_BORDER = 20;
	private final static int BUTTON_GAP = 15;
	// Space above the tower image for the cost text.
	private final static int BUTTON_TOP_PAD = C.GRID_PIXEL_SIZE / 3 + 2;
	private final static int BUTTON_BOTTOM_PAD = 3;
	/**
	 * Horizontal inset that centres the tower image in the square; it is set together with
	 * BUTTON_SIZE.
	 */
	private static int BUTTON_HPAD = 0;

	private final static int BUTTON_INACTIVE_COLOR = 0x90000000;
	private final static int BUTTON_ACTIVE_COLOR = 0x90303030;
	private final static int BUTTON_DISABLED_COLOR = 0x30000000;
	private final static int BUTTON_BORDER_COLOR = 0xffffffff;
	private final static int BUTTON_DISABLED_BORDER_COLOR = 0x40ffffff;
	private final static int DRAG_AMOUNT_SQ = 225;
	
	/**
	 * Zero until the first constructor call sizes it from that tower's image; later buttons reuse
	 * that value.
	 */
	private static int BUTTON_SIZE = 0;
	
	Bitmap active_img, inactive_img, disabled_img;
	boolean enabled, active;
	int current_frame;
	String cost_str;
	Rect bounds;
	int tower_id;
	
	public TowerButton(int tower_id, int slot_num) {
		if (BUTTON_SIZE == 0) {
			calcButtonSize(tower_id);
		}
		this.tower_id = tower_id;
		cost_str = "$" + TowerData.cost(tower_id);
		bounds = new Rect();
		// Slots go leftward from the right border; for example, with width 800 and size 60, slot 1
		// has its left edge at 800 - 20 - 60 - 75 = 645.
		bounds.left = C.PIXEL_WIDTH - BUTTON_BORDER - BUTTON_SIZE - (BUTTON_SIZE + BUTTON_GAP) * slot_num;
		bounds.right = bounds.left + BUTTON_SIZE;
		bounds.bottom = C.PIXEL_HEIGHT - BUTTON_BORDER;
		bounds.top = bounds.bottom - BUTTON_SIZE;
		enabled = true;
		current_frame = 0;
		drawImages();
	}
	
	public int fingerDown(int xpos, int ypos) {
		// The hit test includes the edges, and a disabled button can never become active; the
		// return value is the tower id or -1.
		active = (enabled && ypos >= bounds.top && ypos <= bounds.bottom && xpos >= bounds.left && xpos <= bounds.right);
		return active ? tower_id : -1; 
	}
	
	public int fingerDrag(int xpos, int ypos, int pressedx, int pressedy) {
		int ret_tower_id = -1;
		if (active) {
			int xdelta = pressedx - xpos;
			int ydelta = pressedy - ypos;
			// Compares squared distances, so more than 15 pixels from the press point counts as a
			// drag. Clearing active makes later calls return -1 until the next press.
			if (xdelta * xdelta + ydelta * ydelta > DRAG_AMOUNT_SQ) {
				active = false;
				ret_tower_id = tower_id;
			}
		}
		return ret_tower_id;
	}
	
	public void fingerUp() {
		active = false;
	}
	
	public int getTowerID() {
		return tower_id;
	}
	
	private void drawImages() {
		active_img = Bitmap.createBitmap(BUTTON_SIZE, BUTTON_SIZE, Bitmap.Config.ARGB_4444);
		inactive_img = Bitmap.createBitmap(BUTTON_SIZE, BUTTON_SIZE, Bitmap.Config.ARGB_4444);
		disabled_img = Bitmap.createBitmap(BUTTON_SIZE, BUTTON_SIZE, Bitmap.Config.ARGB_4444);
		Paint paint = new Paint();
        RectF fbounds = new RectF(0, 0, BUTTON_SIZE, BUTTON_SIZE);
		Canvas canvas;
		// The three passes differ only in the fill colour and in the dimmer border for the
		// disabled image (i == 2).
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				canvas = new Canvas(active_img);
				paint.setColor(BUTTON_ACTIVE_COLOR);
			} else if (i == 1) {
				canvas = new Canvas(inactive_img);
				paint.setColor(BUTTON_INACTIVE_COLOR);
			} else {
				canvas = new Canvas(disabled_img);
				paint.setColor(BUTTON_DISABLED_COLOR);
			}
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextSize(C.NORMAL_FONT_SIZE);
	        canvas.drawRoundRect(fbounds, 6, 6, paint);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setColor((i < 2) ? BUTTON_BORDER_COLOR : BUTTON_DISABLED_BORDER_COLOR);
	        float old_stroke = paint.getStrokeWidth();
	        paint.setStrokeWidth(2);
	        canvas.drawRoundRect(fbounds, 6, 6, paint);
			// The tower base is pushed down by its tower height below the text pad, and the
			// direction image facing 270 is drawn at the top of that area.
			canvas.drawBitmap(TowerData.image(tower_id), BUTTON_HPAD, BUTTON_TOP_PAD + TowerData.towerHeight(tower_id), paint);
			Bitmap dir_img = TowerData.getDirectionImage(tower_id, 270);
			if (dir_img != null) {
				canvas.drawBitmap(dir_img, BUTTON_HPAD, BUTTON_TOP_PAD, paint);
			}
			paint.setStrokeWidth(old_stroke);
			// The cost text is centred on the button, with its baseline one third of a grid cell
			// from the top, inside the top pad.
			canvas.drawText(cost_str, BUTTON_SIZE / 2, C.GRID_PIXEL_SIZE / 3, paint);
		}
	}
	
	public void freeImageResources() {
		if (active_img != null) {
			active_img.recycle();
			active_img = null;
		}
		if (inactive_img != null) {
			inactive_img.recycle();
			inactive_img = null;
		}
		if (disabled_img != null) {
			disabled_img.recycle();
			disabled_img = null;
		}
	}
	
	private void calcButtonSize(int tower_id) {
		// Size is the text pad, the tower image and tower height, and the bottom pad; the image is centred horizontally.
		int height = ImageLoader.getHeight(TowerData.image(tower_id));
		height += TowerData.towerHeight(tower_id);
		BUTTON_SIZE = BUTTON_TOP_PAD + height + BUTTON_BOTTOM_PAD;
		
		// For example, a top pad of 18, an image 40 high and a tower height of 10 give a size of
		// 18 + 50 + 3 = 71; an image 50 wide then gives an inset of 10.
		BUTTON_HPAD = (BUTTON_SIZE - ImageLoader.getWidth(TowerData.image(tower_id))) / 2;
	}
	
	public void draw(Canvas canvas, Paint paint, int available_cash, boolean hide) {
		// The button slides down by a whole-pixel step on each frame, for at most 8 frames, and
		// back up the same way, so it always returns to its original bounds. The moved bounds are
		// also used for hit testing.
		if (hide && current_frame != ANIMATE_FRAMES) {
			++current_frame;
			bounds.top += (BUTTON_SIZE / ANIMATE_FRAMES);
			bounds.bottom += (BUTTON_SIZE / ANIMATE_FRAMES);
		} else if (!hide && current_frame != 0) {
			--current_frame;
			bounds.top -= (BUTTON_SIZE / ANIMATE_FRAMES);
			bounds.bottom -= (BUTTON_SIZE / ANIMATE_FRAMES);
		}
		
		// An opaque paint makes the bitmap draw with its own alpha, not with whatever alpha the
		// shared paint last had.
		paint.setColor(0xff000000);
        // Affordability is checked again every frame, and a press is dropped as soon as the player
        // can no longer afford the tower.
        enabled = (TowerData.cost(tower_id) <= available_cash);
        active &= enabled;
        Bitmap current_img;
        if (enabled && active) {
        	current_img = active_img;
        } else if (enabled) {
        	current_img = inactive_img;
        } else {
        	current_img = disabled_img;
        }
        canvas.drawBitmap(current_img, bounds.left, bounds.top, paint);
	}
}
