package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Static table of enemy types: images for the four travel directions, health, speed and value,
 * with the difficulty level and the bought rewards applied when init runs.
 */
public final class EnemyData
{
    public static final int ENEMY_TYPE_COUNT = 11;
    /** Types from this one on fly. */
    public static final int FIRST_AIR_TYPE = 7;

    private static final int[] IMAGES = {
        R.drawable.soldier, R.drawable.runner, R.drawable.heavy_soldier, R.drawable.truck,
        R.drawable.light_tank, R.drawable.heavy_tank, R.drawable.titan, R.drawable.helicopter,
        R.drawable.jet, R.drawable.bomber, R.drawable.mothership
    };
    private static final int[] HEALTH = {20, 15, 50, 45, 90, 150, 500, 45, 35, 100, 600};
    /** Thousandths of a cell per game step. */
    private static final int[] SPEED = {25, 40, 20, 30, 25, 17, 12, 30, 45, 22, 12};
    private static final int[] VALUE = {2, 2, 3, 3, 5, 8, 30, 3, 3, 6, 40};
    /** Health lost when the enemy reaches the exit. */
    private static final int[] DAMAGE = {1, 1, 1, 1, 1, 2, 5, 1, 1, 2, 5};
    private static final int DEATH_FRAMES = 15;

    /** Indexed by type, direction (C.RIGHT - 1 .. C.DOWN - 1) and animation frame. */
    private static Bitmap[][][] images;
    private static int[] health, speed;

    public static void init(Activity activity, int difficulty_level) {
        if (images == null) {
            images = new Bitmap[ENEMY_TYPE_COUNT][4][];
            Matrix matrix = new Matrix();
            for (int type = 0; type < ENEMY_TYPE_COUNT; type++) {
                Bitmap[] frames = ImageLoader.loadResourceArray(activity, IMAGES[type], 0);
                images[type][0] = frames;
                // the art faces right; C.UP is a quarter turn counter-clockwise on screen
                for (int dir = 1; dir < 4; dir++) {
                    matrix.setRotate(-90 * dir);
                    images[type][dir] = new Bitmap[frames.length];
                    for (int f = 0; f < frames.length; f++) {
                        images[type][dir][f] = Bitmap.createBitmap(frames[f], 0, 0,
                            frames[f].getWidth(), frames[f].getHeight(), matrix, true);
                        images[type][dir][f].setDensity(frames[f].getDensity());
                    }
                }
            }
        }
        health = new int[ENEMY_TYPE_COUNT];
        speed = new int[ENEMY_TYPE_COUNT];
        for (int type = 0; type < ENEMY_TYPE_COUNT; type++) {
            health[type] = HEALTH[type] * (100 + 20 * difficulty_level)
                * (100 - RewardData.bonus(RewardData.WEAKER_ENEMIES)) / 10000;
            speed[type] = C.GRID_SIZE * SPEED[type]
                * (100 - RewardData.bonus(RewardData.SLOWER_ENEMIES)) / 100000;
        }
    }

    public static void freeImageResources() {
        if (images != null) {
            for (Bitmap[][] by_dir : images) {
                for (Bitmap[] frames : by_dir) {
                    for (Bitmap img : frames) img.recycle();
                }
            }
            images = null;
        }
    }

    /** orientation is C.RIGHT .. C.DOWN; frame counts up without end and wraps here. */
    public static Bitmap image(int type, int orientation, int frame) {
        Bitmap[] frames = images[type][orientation - C.RIGHT];
        return frames[frame % frames.length];
    }

    public static int deathFrames(int type) {
        return DEATH_FRAMES;
    }

    /** The images are a cell wide and high, centred on the enemy's position. */
    public static int drawShiftX(int type) {
        return -C.GRID_PIXEL_HSIZE;
    }

    public static int drawShiftY(int type) {
        return -C.GRID_PIXEL_HSIZE;
    }

    /** Centres Display's energy bar (a cell less 6 pixels wide) over the image. */
    public static int energyBarOffset(int type) {
        return 3;
    }

    public static int value(int type) {
        return VALUE[type];
    }

    /** Health at wave 1. */
    public static int health(int type) {
        return health[type];
    }

    /** Eighths of a pixel per game step. */
    public static int speed(int type) {
        return speed[type];
    }

    public static int damage(int type) {
        return DAMAGE[type];
    }

    public static boolean isAir(int type) {
        return type >= FIRST_AIR_TYPE;
    }
}
