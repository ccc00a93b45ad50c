/*
 * A touch button that shows a tower's label and cost (or a sell amount) and draws its box, tower
 * image and per-level strings. init picks the tower id and clears touch state, and draw renders
 * nothing while that id is negative. Each draw recomputes whether the cash covers the cost, and
 * that affordable flag gates fingerDown and fingerDrag. A tap counts only when the finger went
 * down inside the bounds and its last drag was also inside; fingerUp reports this and resets the
 * state.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class UpgradeButton {
	private static final int BUTTON_ACTIVE_COLOR = 0x90606060;
	private static final int BUTTON_PENDING_COLOR = 0x90303030;
	private static final int BUTTON_INACTIVE_COLOR = 0x90000000;
	private static final int BUTTON_DISABLED_COLOR = 0x30000000;
	private static final int BUTTON_DISABLED_BORDER_COLOR = 0x40FFFFFF;
	private static final int BUTTON_BORDER_COLOR = 0xFFFFFFFF;

	private static final int LVL_TXT_COLOR = 0xFF7070FF;
	private static final int LVL_TXT_GAP = 20;

	private static final int INNER_PAD = 15;

	private Rect bounds = new Rect();
	private Paint paint;
	private String message;
	private int text_x, text_y;
	private int lvl_text_x, lvl_text_y;
	private int img_x, img_y;
	private boolean pressed_inside;
	private boolean dragged_inside;
	private boolean affordable;
	private int tower_id;
	private Paint lvl_paint;

	public UpgradeButton(int left, int top, int right, int bottom) {
		bounds.left = left;
		bounds.right = right;
		bounds.top = top;
		bounds.bottom = bottom;

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(C.INFO_FONT_SIZE);
		text_x = (bounds.left + bounds.right) / 2;
		// The text baseline sits a third of a grid cell below the top, and the image starts half a
		// cell below that baseline.
		text_y = bounds.top + C.GRID_PIXEL_SIZE/3;
		img_x = bounds.left + INNER_PAD;
		img_y = text_y + C.GRID_PIXEL_SIZE/2;
		
		lvl_paint = new Paint();
		lvl_paint.setStyle(Paint.Style.FILL);
		lvl_paint.setAntiAlias(true);
		lvl_paint.setTextAlign(Paint.Align.RIGHT);
		lvl_paint.setColor(LVL_TXT_COLOR);
		lvl_paint.setTextSize(C.INFO_FONT_SIZE);
		lvl_text_x = bounds.right - INNER_PAD;
		lvl_text_y = img_y + 5;

		// Starting with id -1 keeps the button blank until init is called with a real tower id.
		init(-1);
	}

	public void init(int tower_id) {
		this.tower_id = tower_id;
		pressed_inside = false;
		dragged_inside = false;
		affordable = false;
		// A negative id leaves the previous message in place; it is simply not drawn.
		if (tower_id >= 0) {
			message = TowerData.label(tower_id) + ": $" + TowerData.cost(tower_id);
		}
	}

	/**
	 * A later init with a non-negative id overwrites this label with the tower's cost text.
	 */
	public void setSellLabel(int sell_amount) {
		message = "Sell for $" + sell_amount;
	}
	public void fingerDown(int xpos, int ypos) {
		// While unaffordable, touches leave the pressed and dragged flags unchanged.
		if(affordable) {
			pressed_inside = xpos >= bounds.left && xpos <= bounds.right && ypos >= bounds.top && ypos <= bounds.bottom;
			dragged_inside = pressed_inside;
		}
	}

	public void fingerDrag(int xpos, int ypos) {
		if(affordable) {
			dragged_inside = xpos >= bounds.left && xpos <= bounds.right && ypos >= bounds.top && ypos <= bounds.bottom;
		}
	}

	public boolean fingerUp(int xpos, int ypos) {
		// Pressing inside, dragging out and back in still yields true; pressing inside and
		// releasing after dragging out yields false.
		boolean tapped = pressed_inside && dragged_inside;
		pressed_inside = false;
		dragged_inside = false;
		return tapped;
	}

	public int getTowerId() {
		return tower_id;
	}

	public void draw(Canvas canvas, int available_cash) {
		if (tower_id >= 0) {
			int fg_color = BUTTON_BORDER_COLOR;
			int bg_color = BUTTON_INACTIVE_COLOR;
			int lvl_color = LVL_TXT_COLOR;
			// affordable is only refreshed here, so touch handling uses the value from the most
			// recent frame.
			affordable = available_cash >= TowerData.cost(tower_id);
			if(!affordable) {
				fg_color = BUTTON_DISABLED_BORDER_COLOR;
				lvl_color = fg_color;
				bg_color = BUTTON_DISABLED_COLOR;
			} else if (pressed_inside) {
				if (dragged_inside) {
					bg_color = BUTTON_ACTIVE_COLOR;
				} else {
					bg_color = BUTTON_PENDING_COLOR;
				}
			}
			paint.setColor(bg_color);
			canvas.drawRect(bounds, paint);
			paint.setColor(fg_color);
			// The paint is shared with the image and message drawing, so the fill style is
			// restored right after the border stroke.
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(bounds, paint);
			paint.setStyle(Paint.Style.FILL);
			// the sell button has no image
			if (tower_id != TowerData.SELL) {
				canvas.drawBitmap(TowerData.image(tower_id), img_x, img_y, paint);
				Bitmap dir_img = TowerData.getDirectionImage(tower_id, 270);
				if (dir_img != null) {
					// The direction overlay is drawn above the base image, shifted up by the
					// tower's height.
					canvas.drawBitmap(dir_img, img_x, img_y - TowerData.towerHeight(tower_id), paint);
				}
			}
			canvas.drawText(message, text_x, text_y, paint);
			lvl_paint.setColor(lvl_color);
			String[] lvl_string = TowerData.upgradeStrings(tower_id);
			for(int idx = 0; idx < lvl_string.length; idx++) {
				if(lvl_string[idx] != null) {
					// Null entries are skipped but keep their row, so each string stays on line
					// idx, 20 pixels per line.
					canvas.drawText(lvl_string[idx], lvl_text_x, lvl_text_y + idx * LVL_TXT_GAP, lvl_paint);
				}
			}
		}
	}

}
