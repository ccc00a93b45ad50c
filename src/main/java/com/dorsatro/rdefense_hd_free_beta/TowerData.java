/*
 * Holds fixed per-type tower tables and, through init, derives the live cost, pixel radius,
 * damage, reload, sell value, upgrade choices and info strings by applying the reward bonuses from
 * RewardData. Images load once and are kept until freeImageResources, but the derived tables are
 * rebuilt on every init call, so they reflect the reward levels at that moment and must exist
 * before any accessor runs. UPGRADES describes an upgrade tree that init inverts into a parent
 * table, which the sell value walks to total a tower's whole line. Accessors index the tables by
 * type, 0 to 21.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Static table of tower types: images, cost, range, damage, reload, bullet and upgrades, with the
 * bought rewards applied when init runs. Type 0 is the upgrade dialog's Sell button.
 */
public final class TowerData
{
    /**
     * Every per-type array is indexed by these ids; GUN, ROCKET and ICE are the only types,
     * besides SELL and the two unarmed forms, that no UPGRADES row leads to.
     */
    public static final int SELL = 0;
    public static final int GUN = 1;
    public static final int ROCKET = 4;
    public static final int ICE = 7;
    public static final int TELEPORT = 18;
    public static final int MINE = 19;
    /** Teleporter and mine layer while they recharge; they turn back into 18 and 19. */
    public static final int TELEPORT_UNARMED = 20;
    public static final int MINE_UNARMED = 21;
    public static final int TOWER_TYPE_COUNT = 22;

    /** Bits of targets(type). */
    public static final int GROUND = 1;
    public static final int AIR = 2;

    private static final String[] LABELS = {
        "Sell", "Gun Tower", "Heavy Gun Tower", "Uranium Gun Tower", "Rocket Tower", "Rocket Tower II",
        "Rocket Tower III", "Ice Tower", "Ice Tower II", "Freeze Tower", "Anti-Air Tower",
        "Anti-Air Tower II", "SAM Tower", "SAM Tower II", "Mortar", "Artillery", "Flame Tower",
        "Napalm Tower", "Teleporter", "Mine Layer", "Teleporter", "Mine Layer"
    };
    private static final int[] IMAGES = {
        0, R.drawable.gun_tower, R.drawable.gun_tower2, R.drawable.gun_tower3,
        R.drawable.rocket_tower, R.drawable.rocket_tower2, R.drawable.rocket_tower3,
        R.drawable.ice_tower, R.drawable.ice_tower2, R.drawable.ice_tower3,
        R.drawable.aa_tower, R.drawable.aa_tower2, R.drawable.sam_tower, R.drawable.sam_tower2,
        R.drawable.mortar, R.drawable.artillery, R.drawable.flame_tower, R.drawable.flame_tower2,
        R.drawable.teleport_tower_armed, R.drawable.mine_armed,
        R.drawable.teleport_tower_unarmed, R.drawable.mine_unarmed
    };
    // cost, range in hundredths of a cell, damage, reload in game steps
    private static final int[] COSTS =   {0, 5, 15, 40, 15, 30, 60, 10, 25, 50, 15, 35, 30, 60, 25, 50, 20, 45, 60, 40, 60, 40};
    private static final int[] RANGES =  {0, 200, 220, 240, 220, 240, 260, 160, 180, 200, 250, 280, 300, 330, 300, 350, 130, 250, 200, 141, 200, 141};
    private static final int[] DAMAGES = {0, 8, 16, 35, 30, 60, 120, 2, 4, 8, 15, 30, 50, 100, 40, 90, 20, 40, 0, 150, 0, 150};
    private static final int[] RELOADS = {0, 10, 10, 10, 40, 40, 40, 30, 30, 30, 8, 8, 30, 30, 60, 60, 20, 45, 150, 90, 150, 90};
    private static final int[] BULLETS = {
        BulletData.NONE, BulletData.BULLET, BulletData.BIG_BULLET, BulletData.URANIUM_BULLET,
        BulletData.ROCKET, BulletData.ROCKET, BulletData.ROCKET, BulletData.SLOW, BulletData.SLOW,
        BulletData.SLOW_FIRE, BulletData.AABULLET, BulletData.AABULLET, BulletData.SURFAIR,
        BulletData.SURFAIR, BulletData.MORTAR, BulletData.ARTILLERY, BulletData.FIRE,
        BulletData.NAPALM_SHELL, BulletData.TELEPORT, BulletData.MINE, BulletData.TELEPORT,
        BulletData.MINE
    };
    /**
     * Values are GROUND and AIR bits, so 3 means both.
     */
    private static final int[] TARGETS = {0, 3, 3, 3, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1};
    /** The reward that raises each type's damage; ice towers' slow grows with ICE_SLOW instead. */
    private static final int[] DAMAGE_REWARDS = {
        -1, RewardData.GUN_DAMAGE, RewardData.GUN_DAMAGE, RewardData.GUN_DAMAGE,
        RewardData.ROCKET_DAMAGE, RewardData.ROCKET_DAMAGE, RewardData.ROCKET_DAMAGE,
        -1, -1, -1, RewardData.AIR_DAMAGE,
        RewardData.AIR_DAMAGE, RewardData.AIR_DAMAGE, RewardData.AIR_DAMAGE,
        RewardData.MORTAR_DAMAGE, RewardData.MORTAR_DAMAGE, RewardData.FLAME_DAMAGE,
        RewardData.FLAME_DAMAGE, -1, RewardData.MORTAR_DAMAGE, -1, RewardData.MORTAR_DAMAGE
    };
    /**
     * Each row lists up to three upgrade targets, one per choice slot in upgrade_type.
     */
    private static final int[][] UPGRADES = {
        {}, {2, 10, 16}, {3}, {}, {5, 12, 14}, {6}, {}, {8, TELEPORT}, {9}, {}, {11}, {}, {13}, {},
        {15, MINE}, {}, {17}, {}, {}, {}, {}, {}
    };
    /** Upgrade targets that a one-level reward unlocks, and that reward. */
    private static final int[][] UNLOCKS = {
        {3, RewardData.UNLOCK_URANIUM}, {17, RewardData.UNLOCK_NAPALM},
        {TELEPORT, RewardData.UNLOCK_TELEPORT}, {MINE, RewardData.UNLOCK_MINES}
    };

    private static Bitmap[] images;
    private static int[] cost, radius, damage, reload, sell_value, parent;
    private static int[][] upgrade_type;
    private static String[][] upgrade_strings;

    public static void init(Activity activity) {
        // The bitmaps survive repeated init calls; type 0 gets none because its IMAGES entry is 0.
        if (images == null) {
            images = new Bitmap[TOWER_TYPE_COUNT];
            for (int type = 1; type < TOWER_TYPE_COUNT; type++) {
                images[type] = ImageLoader.loadResource(activity, IMAGES[type]);
            }
        }
        cost = new int[TOWER_TYPE_COUNT];
        radius = new int[TOWER_TYPE_COUNT];
        damage = new int[TOWER_TYPE_COUNT];
        reload = new int[TOWER_TYPE_COUNT];
        sell_value = new int[TOWER_TYPE_COUNT];
        parent = new int[TOWER_TYPE_COUNT];
        upgrade_type = new int[TOWER_TYPE_COUNT][3];
        upgrade_strings = new String[TOWER_TYPE_COUNT][];
        for (int type = 0; type < TOWER_TYPE_COUNT; type++) {
            // the tower buttons keep the price they were built with, so the discount is on upgrades
            int discount = type == GUN || type == ROCKET || type == ICE ? 0
                : RewardData.bonus(RewardData.TOWER_DISCOUNT);
            // Integer division rounds down: with two Tower Discount levels (bonus 10), the Heavy
            // Gun Tower's 15 becomes 1350 / 100 = 13.
            cost[type] = COSTS[type] * (100 - discount) / 100;
            // Keeps a paid type from turning free under a large discount, while SELL stays at 0.
            if (COSTS[type] > 0 && cost[type] < 1) cost[type] = 1;
            // RANGES is in hundredths of a cell, so 200 with no range bonus gives 2 *
            // GRID_PIXEL_SIZE * 100 / 10000 = two cells, and one range level (bonus 5) gives 2.1
            // cells.
            radius[type] = C.GRID_PIXEL_SIZE * RANGES[type]
                * (100 + RewardData.bonus(RewardData.TOWER_RANGE)) / 10000;
            int reward = DAMAGE_REWARDS[type];
            // A -1 entry means no damage reward applies, so the base damage is kept.
            damage[type] = DAMAGES[type] * (100 + (reward < 0 ? 0 : RewardData.bonus(reward))) / 100;
            // One Reload Speed level (bonus 5) turns a 10-step reload into 950 / 100 = 9 steps.
            reload[type] = RELOADS[type] * (100 - RewardData.bonus(RewardData.RELOAD_SPEED)) / 100;
            parent[type] = -1;
        }
        for (int type = 0; type < TOWER_TYPE_COUNT; type++) {
            for (int choice = 0; choice < 3; choice++) {
                // A missing slot is -1; a target listed in UNLOCKS stays -1 until its unlock
                // reward has been bought.
                int target = choice < UPGRADES[type].length ? UPGRADES[type][choice] : -1;
                for (int[] unlock : UNLOCKS) {
                    if (unlock[0] == target && RewardData.rewardLevel(unlock[1]) == 0) target = -1;
                }
                upgrade_type[type][choice] = target;
            }
            // Parents come from UPGRADES as written, so a locked target still knows its parent.
            for (int child : UPGRADES[type]) parent[child] = type;
        }
        // The unarmed forms are not in UPGRADES, so they borrow the armed form's parent for the
        // sell chain.
        parent[TELEPORT_UNARMED] = parent[TELEPORT];
        parent[MINE_UNARMED] = parent[MINE];
        for (int type = 1; type < TOWER_TYPE_COUNT; type++) {
            int invested = 0;
            // The walk stops at -1, which every type not reached by an upgrade keeps. Uranium Gun
            // Tower with no discount sums 40 + 15 + 5 = 60.
            for (int t = type; t >= 0; t = parent[t]) invested += cost[t];
            // Sell refunds 75% plus the Sell Value bonus percent of the sum; 60 gives 4500 / 100 =
            // 45.
            sell_value[type] = invested * (75 + RewardData.bonus(RewardData.SELL_VALUE)) / 100;
            String reach = TARGETS[type] == GROUND ? "Ground" : TARGETS[type] == AIR ? "Air" : "Ground+Air";
            // The range line shows the table value, not the reward-boosted radius: 220 prints as
            // 220 / 100 = 2 and 220 / 10 % 10 = 2, so "Range 2.2". Types with zero damage read
            // "Teleports".
            upgrade_strings[type] = new String[] {
                damage[type] > 0 ? "Damage " + damage[type] : "Teleports",
                "Range " + RANGES[type] / 100 + "." + RANGES[type] / 10 % 10, reach };
        }
        // SELL skips the loop above, so it gets an empty list instead of stats.
        upgrade_strings[SELL] = new String[0];
    }

    public static void freeImageResources() {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) images[i].recycle();
            }
            // Clearing the array makes the next init load the bitmaps again; image returns nothing
            // usable until then.
            images = null;
        }
    }

    public static Bitmap image(int type) {
        return images[type];
    }

    /** The placeholder art has no turret images, so every type is drawn from its base image. */
    public static Bitmap getDirectionImage(int type, int angle) {
        return null;
    }

    /**
     * The frame is ignored and the call falls through to the two-argument form.
     */
    public static Bitmap getDirectionImage(int type, int angle, int frame) {
        return getDirectionImage(type, angle);
    }

    public static int towerHeight(int type) {
        return 0;
    }

    /** In pixels. */
    public static int attackRadius(int type) {
        return radius[type];
    }

    public static int cost(int type) {
        return cost[type];
    }

    public static String label(int type) {
        return LABELS[type];
    }

    public static String[] upgradeStrings(int type) {
        return upgrade_strings[type];
    }

    public static int sellValue(int type) {
        return sell_value[type];
    }

    /** choice 0 to 2; -1 where the type has no such upgrade or it is still locked. */
    public static int upgradeType(int type, int choice) {
        // A choice outside 0 to 2 throws, since each row has exactly three slots.
        return upgrade_type[type][choice];
    }

    public static int damage(int type) {
        return damage[type];
    }

    public static int reload(int type) {
        return reload[type];
    }

    public static int bulletType(int type) {
        return BULLETS[type];
    }

    public static int targets(int type) {
        return TARGETS[type];
    }
};
