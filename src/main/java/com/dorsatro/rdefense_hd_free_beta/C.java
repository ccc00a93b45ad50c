/*
 * Holds the game's shared constants: preference key strings, gameplay numbers, eight grid codes
 * from 0 to 7, and screen-dependent sizes kept as mutable statics. The derived sizes stay zero
 * until updateGridDependentConstants runs, and that method should be called again after any change
 * to GRID_PIXEL_SIZE or FONT_SCALE. BatteryLevel and BulletData copy the grid size into their own
 * static final fields when they are first initialised, so the grid size must be set before those
 * classes are first used.
 */
package com.dorsatro.rdefense_hd_free_beta;

public final class C
{
    public static final String TAG = "RDefenseFREE";
    public static final int VERSION = 1;

    public static final String QUICK_SAVE_AVAIL_PREF_STR = "AndroidDefenseQuickSaveValid";
    public static final String SURVIVAL_MODE_STR = "AndroidDefenseSurvivalMode";
    public static final String MIXER_VALUE_STR = "AndroidDefenseMixerValue";
    public static final String TIMES_LAUNCHED_PREF_STR = "ADTimesLaunched";
    public static final String MAX_LEVEL_WON_STR = "ADMaxLevelWon";
    public static final String MAP_PREF_STR = "ADMapSelection";
    public static final String REWARD_POINTS_PREF_STR = "ADRewardPoints";
    public static final String DIFFICULTY_PREF_STR = "ADDifficultyLevel";

    public static final String DEBUG_SAVE_SLOT_PREF_STR = "ADDebugSaveSlot";
    public static final String DEBUG_SAVE_FLAG_PREF_STR = "ADDebugSaveFlag";

    public static final int FRAME_SKIP = 0;

    public static final int GRID_PIXEL_HD_SIZE = 70;
    public static final int GRID_PIXEL_SD_SIZE = 40;
    public static final int GRID_PIXEL_TINY_SIZE = 30;

    public static final int FREE_UPGRADE_MAX = 2;
    public static final int STARTING_MONEY = 25;
    public static final int STARTING_HEALTH = 20;
    public static final int NUM_MESSAGE_SLOTS = 10;

    public static final int MESSAGE_DISPLAY_FRAMES = 45;
    public static final int MESSAGE_FADE_FRAMES = 30;
    /**
     * An error message stays up twice as long as a normal one: 90 frames.
     */
    public static final int MESSAGE_ERROR_FRAMES = MESSAGE_DISPLAY_FRAMES * 2;
    
    public static final int OPEN = 0;
    public static final int RIGHT = 1;
    public static final int UP = 2;
    public static final int LEFT = 3;
    public static final int DOWN = 4;
    public static final int BLOCKING_TOWER = 5;
    public static final int WALL = 6;
    public static final int END = 7;

    /**
     * These are default values that hold before configuration: a 20-pixel grid cell and a 480 by
     * 320 screen.
     */
    public static boolean SCALE_UP_IMAGES = false;
    public static int DENSITY_DPI = 240;
    public static int GRID_PIXEL_SIZE = 20;
    public static int FONT_SCALE = 10;   // font scale factor used to derive the font sizes
    public static int GRID_PIXEL_HSIZE, GRID_SIZE, GRID_HSIZE;
    public static int FINGER_OFFSET;   // how far above the finger to draw selection image.
    public static int BOTTOM_SCROLL_PAD; // how many pixels to add to the lower
                                         // bound of scrolling so it's really
                                         // scrolled off the bottom edge.
    public static int PIXEL_WIDTH = 480;   // screen pixel width
    public static int PIXEL_HEIGHT = 320;  // screen pixel height

    public static int NORMAL_FONT_SIZE;
    public static int TITLE_FONT_SIZE;
    public static int INFO_FONT_SIZE;

    public static final int ENEMY_ALLOCATION_SANITY_LIMIT = 100;  
    public static final int EVENT_ALLOCATION_SANITY_LIMIT = 500;

    /** Recompute the values derived from GRID_PIXEL_SIZE and FONT_SCALE.
     */
    public static void updateGridDependentConstants()
    {
        GRID_PIXEL_HSIZE = GRID_PIXEL_SIZE / 2;
        // GRID_SIZE spans eight cells (a shift left by 3). At grid size 40, this gives HSIZE 20,
        // GRID_SIZE 320, GRID_HSIZE 160, BOTTOM_SCROLL_PAD 50 and FINGER_OFFSET 40.
        GRID_SIZE = GRID_PIXEL_SIZE << 3;
        GRID_HSIZE = GRID_SIZE / 2;
        BOTTOM_SCROLL_PAD = GRID_PIXEL_SIZE * 5 / 4;
        // Font sizes are integer fractions of FONT_SCALE, rounded down; a FONT_SCALE of 60 gives
        // normal 21, title 24 and info 18.
        NORMAL_FONT_SIZE = FONT_SCALE * 7 / 20;
        TITLE_FONT_SIZE = FONT_SCALE * 2 / 5;
        INFO_FONT_SIZE = FONT_SCALE * 3 / 10;
        FINGER_OFFSET = GRID_PIXEL_SIZE;
    }
};
