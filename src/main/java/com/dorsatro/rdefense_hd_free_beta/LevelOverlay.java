/*
 * Holds an overlay's image id and x/y position; bitmap stays null until something assigns it.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Bitmap;

public final class LevelOverlay {
	
	public int image_id;
	public int x;
	public int y;
	public Bitmap bitmap;
	
	public LevelOverlay(int image_id, int x, int y) {
		this.image_id = image_id;
		this.x = x;
		this.y = y;
		this.bitmap = null;
	}
}
