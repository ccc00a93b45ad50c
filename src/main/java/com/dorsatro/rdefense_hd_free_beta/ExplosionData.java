/*
 * Holds the shared explosion animation frames for two explosion kinds, indexed by the ROCKET and
 * TELEPORT constants. init loads each kind's frames once and keeps the first frame's width.
 * numFrames, image and size read this static table, so init must run before them.
 * freeImageResources recycles every bitmap and clears the table, and a later init then reloads it.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.graphics.Bitmap;

public final class ExplosionData {
	public static final int EXPLOSION_TYPE_COUNT = 2;
	public static final int ROCKET = 0;
	public static final int TELEPORT = 1;


	private static class ExplosionProp {
		public Bitmap[] images;
		public int		width;

		public void setImage(final Activity activity, final int res) {
			images = ImageLoader.loadResourceArray(activity, res, 0);
			// Only frame 0 sets the width, so size assumes every frame of a kind has that width.
			width = ImageLoader.getWidth(images[0]);
		}
	}
	private static ExplosionProp[] explosion_props;

	public static void init(final Activity activity) {
		// Further calls do nothing while the table exists, so frames are not loaded twice.
		if(explosion_props == null) {
			initProps(activity);
		}
	}

	private static void initProps(final Activity activity) {
		explosion_props = new ExplosionProp[EXPLOSION_TYPE_COUNT];

		ExplosionProp prop = new ExplosionProp();
		explosion_props[ROCKET] = prop;
		prop.setImage(activity, R.drawable.explosion);

		prop = new ExplosionProp();
		explosion_props[TELEPORT] = prop;
		prop.setImage(activity, R.drawable.teleport_explosion);
	}

	public static int numFrames(final int type) {
		return explosion_props[type].images.length;
	}
	public static Bitmap image(final int type, final int frame) {
		return explosion_props[type].images[frame];
	}
	public static int size(final int type) {
		return explosion_props[type].width;
	}
	
	public static void freeImageResources() {
		if(explosion_props != null) {
			
			for(int i = 0; i < explosion_props.length; i++) {
				if(explosion_props[i] != null) {
					if(explosion_props[i].images != null) {
						for(int j = 0; j < explosion_props[i].images.length; j++){
							explosion_props[i].images[j].recycle();
							explosion_props[i].images[j] = null;
						}
					}
				}
				// The slot is cleared even when its images were never loaded.
				explosion_props[i] = null;
			}
			explosion_props = null;
		}
	}
}
