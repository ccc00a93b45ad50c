package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Bitmap;

/**
 * A shot in flight toward an enemy, or toward where that enemy was when it died.
 */
public final class Bullet {
	public Bullet next;
	int type;
	/** Position and aim point in eighths of a pixel. */
	int x, y, target_x, target_y;
	Enemy target;
	int damage;
	/** TowerData.GROUND and/or TowerData.AIR: what its splash hits. */
	int targets;
	int angle;

	Bullet(int type) {
		this.type = type;
	}

	/** Pixels, the centre. */
	public int getX() {
		return x >> 3;
	}

	public int getY() {
		return y >> 3;
	}

	/** Image-less shots flicker by a pixel. */
	public int getSize(int state_index) {
		return BulletData.size(type) + (BulletData.getNumImages(type) == 0 ? (state_index & 1) : 0);
	}

	/** Null for the types drawn as a square of getColor(). */
	public Bitmap getDirectionImage() {
		return BulletData.getNumImages(type) == 0 ? null : BulletData.getDirectionImage(type, angle);
	}

	public int getColor() {
		return BulletData.color(type);
	}
}
