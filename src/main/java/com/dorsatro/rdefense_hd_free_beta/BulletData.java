/*
 * Holds a static table of per-bullet-type properties (speed, size, colour and rotated images),
 * indexed by the type constants below. init builds the table once from drawable resources, and
 * every static accessor reads from it, so init must run before any accessor is called.
 * freeImageResources recycles the bitmaps and drops the table, after which init builds it again.
 * Types without images carry a fixed pixel size and a half-transparent colour instead.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.graphics.Bitmap;

public final class BulletData
{
    public static final int NONE = 0;
    public static final int TELEPORT = 1;
    public static final int BULLET = 2;
    public static final int BIG_BULLET = 3;
    public static final int SLOW = 4;
    public static final int ROCKET = 5;
    public static final int FIRE = 6;
    public static final int AABULLET = 7;
    public static final int SURFAIR = 8;
    public static final int MORTAR = 9;
    public static final int ARTILLERY = 10;
    public static final int MINE = 11;
    public static final int URANIUM_BULLET = 12;
    public static final int NAPALM_SHELL = 13;
    public static final int SLOW_FIRE = 14;
    public static final int BULLET_TYPE_COUNT = 15; // number of bullet types
    /**
     * These radii are kept squared. At grid size 40, the splash value is 400 (a 20-pixel radius,
     * half a cell) and the mine value is 3200 (about 1.41 cells).
     */
    public static final int SPLASH_RADIUS_SQ = C.GRID_PIXEL_SIZE * C.GRID_PIXEL_SIZE / 4;
    public static final int MINE_RADIUS_SQ = C.GRID_PIXEL_SIZE * 2 * C.GRID_PIXEL_SIZE;

    private static class BulletProp
    {
        int speed, size;
        int color;
        Bitmap[] images;

        public void setSpeed(int grid_percent) {
            // Speed is a percentage of one grid cell in pixels; at grid size 40, a value of 50
            // gives 20.
            speed = C.GRID_PIXEL_SIZE * grid_percent / 100;
        }
        public void setImage(Activity activity, int id) {
            images = ImageLoader.loadResourceArray(activity, id, 0);
            // The height of the first image becomes the bullet's size.
            size = images[0].getHeight();
        }
        public Bitmap getDirectionImage(int angle) {
            // Maps the angle onto an equal share of the image array; with 8 images, 270 degrees
            // gives index 6. Angles must be below 360 to stay within the array.
            int direction = images.length * angle / 360;
            return images[direction];
        }
    };

    private static BulletProp [] bullet_props = null;

    public static void init(Activity activity) {
        // Further calls do nothing while the table exists.
        if (bullet_props == null) 
            initProps(activity);
    }

    private static void initProps(Activity activity) {
        // The entries for NONE and TELEPORT are left null, so the accessors must not be called
        // with those types.
        bullet_props = new BulletProp[BULLET_TYPE_COUNT];
        BulletProp prop;

        prop = new BulletProp();
        bullet_props[BULLET] = prop;
        prop.setSpeed(50);
        prop.setImage(activity, R.drawable.bullet_small);

        prop = new BulletProp();
        bullet_props[BIG_BULLET] = prop;
        prop.setSpeed(50);
        prop.setImage(activity, R.drawable.bullet_large);

        prop = new BulletProp();
        bullet_props[SLOW] = prop;
        prop.setSpeed(25);
        prop.size = 6;
        prop.color = 0x0080ff80 | 0x80000000;

        prop = new BulletProp();
        bullet_props[ROCKET] = prop;
        prop.setSpeed(15);
        prop.setImage(activity, R.drawable.rocket);

        prop = new BulletProp();
        bullet_props[FIRE] = prop;
        prop.setSpeed(40);
        prop.size = 10;
        prop.color = 0x00ff8000 | 0x80000000;

        prop = new BulletProp();
        bullet_props[AABULLET] = prop;
        prop.setSpeed(50);
        prop.setImage(activity, R.drawable.bullet_large);

        prop = new BulletProp();
        bullet_props[SURFAIR] = prop;
        prop.setSpeed(20);
        prop.setImage(activity, R.drawable.missile);

        prop = new BulletProp();
        bullet_props[MORTAR] = prop;
        prop.setSpeed(30);
        prop.setImage(activity, R.drawable.shell_small);
        
        prop = new BulletProp();
        bullet_props[ARTILLERY] = prop;
        prop.setSpeed(45);
        prop.setImage(activity, R.drawable.shell_large);

        prop = new BulletProp();
        // The MINE entry keeps zero speed and size and has no images.
        bullet_props[MINE] = prop;
        // no speed, size or image for mines

        prop = new BulletProp();
        bullet_props[URANIUM_BULLET] = prop;
        prop.setSpeed(50);
        prop.setImage(activity, R.drawable.uranium_bullet);

        prop = new BulletProp();
        bullet_props[NAPALM_SHELL] = prop;
        prop.setSpeed(45);
        prop.setImage(activity, R.drawable.shell_large);

        prop = new BulletProp();
        bullet_props[SLOW_FIRE] = prop;
        prop.setSpeed(40);
        prop.size = 15;
        prop.color = 0x00ffff00 | 0x80000000;
    }

    public static int speed(int type) {
        return bullet_props[type].speed;
    }

    public static int size(int type) {
        return bullet_props[type].size;
    }

    public static int color(int type) {
        return bullet_props[type].color;
    }

    public static Bitmap getDirectionImage(int type, int angle) {
        return bullet_props[type].getDirectionImage(angle);
    }

    public static int getNumImages(int type) {
        // Returns 0 for the types that load no images: SLOW, FIRE, SLOW_FIRE and MINE.
        return bullet_props[type].images == null ? 0 : 
            bullet_props[type].images.length;
    }

    public static void freeImageResources() {
        if (bullet_props != null) {
            for (int i = 0; i < bullet_props.length; ++i) {
                if (bullet_props[i] != null &&
                    bullet_props[i].images != null) {
                    for (int j = 0; j < bullet_props[i].images.length; ++j) {
                        // Recycling releases each bitmap's pixel memory. Nulling the slots and
                        // then the table lets init reload everything on its next call.
                        bullet_props[i].images[j].recycle();
                        bullet_props[i].images[j] = null;
                    }
                }
                bullet_props[i] = null;
            }
            bullet_props = null;
        }
    }
    

};
