/*
 * Loads drawable resources as Bitmaps rescaled from C.GRID_PIXEL_HD_SIZE, tags their density and
 * reports their sizes. loadResourceArray cuts a loaded horizontal strip into equal frames.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageLoader {
	public static Bitmap loadResource(Activity activity, int res_id) {
		BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
		
		// BitmapFactory scales by inTargetDensity over inDensity, so with equal grid sizes and no
		// scale-up the image decodes at its stored size.
		if (C.GRID_PIXEL_HD_SIZE != C.GRID_PIXEL_SIZE || C.SCALE_UP_IMAGES) {
			bitmap_options.inScaled = true;
			bitmap_options.inDensity = C.GRID_PIXEL_HD_SIZE;
			if (C.SCALE_UP_IMAGES)
				bitmap_options.inTargetDensity = C.GRID_PIXEL_SD_SIZE;
			else
				bitmap_options.inTargetDensity = C.GRID_PIXEL_SIZE;
		}
		
		Log.i("ImageLoader", "loading resource "+res_id);
		Bitmap img = BitmapFactory.decodeResource(
				activity.getResources(), 
				res_id,
				bitmap_options);
		// A nonzero density marks scaled-up images for getWidth and getHeight, while density 0
		// makes Canvas draw the bitmap without density scaling.
		if (C.SCALE_UP_IMAGES) {
			img.setDensity(C.DENSITY_DPI * C.GRID_PIXEL_SD_SIZE / C.GRID_PIXEL_HD_SIZE);
		} else {
			img.setDensity(0);
		}
		return img;
	}
	
	public static int getWidth(Bitmap img) {
		if (img.getDensity() != 0) {
			return img.getWidth() * 
					C.GRID_PIXEL_HD_SIZE /
					C.GRID_PIXEL_SD_SIZE;
		} else {
			return img.getWidth();
		}
	}

	public static int getHeight(Bitmap img) {
		if (img.getDensity() != 0) {
			return img.getHeight() * 
					C.GRID_PIXEL_HD_SIZE /
					C.GRID_PIXEL_SD_SIZE;
		} else {
			return img.getHeight();
		}
	}

	public static Bitmap[] loadResourceArray(Activity activity, int res_id, int x_tile_count) {
		final Bitmap big_img = ImageLoader.loadResource(activity, res_id);
		final int fs_width = big_img.getWidth();
		final int height = big_img.getHeight();
		// A tile count of 0 or less means square tiles as wide as the strip is tall, so a 320 by
		// 32 strip gives 10 frames.
		final int width = (x_tile_count <= 0 ? height : 
			fs_width / x_tile_count);
		final int num_cells = fs_width / width;
		final Bitmap[] frames = new Bitmap[num_cells];
		if (num_cells > 1) {
			for (int cell_idx = 0; cell_idx < num_cells; ++cell_idx) {
				frames[cell_idx] = Bitmap.createBitmap(
					big_img,
					cell_idx * width, 0, width, height);
			}
			// The strip is recycled only after every frame is copied, and a single cell is
			// returned unsliced.
			big_img.recycle();
		} else {
			frames[0] = big_img;
		}
		return frames;
	}
}
