package com.dorsatro.rdefense_hd_free_beta;

import android.content.SharedPreferences;

/**
 * Static table of the 20 rewards bought with reward points. Each level bought is stored under
 * "ADReward:" + index; the game reads bonus(index) when a new game starts.
 */
public final class RewardData
{
    public static final int STARTING_MONEY = 0;
    public static final int STARTING_HEALTH = 1;
    public static final int GUN_DAMAGE = 2;
    public static final int ROCKET_DAMAGE = 3;
    public static final int ICE_SLOW = 4;
    public static final int FLAME_DAMAGE = 5;
    public static final int AIR_DAMAGE = 6;      // anti-air and SAM towers
    public static final int MORTAR_DAMAGE = 7;   // mortar and artillery
    public static final int TOWER_RANGE = 8;
    public static final int RELOAD_SPEED = 9;
    public static final int KILL_BONUS = 10;
    public static final int SELL_VALUE = 11;
    public static final int TOWER_DISCOUNT = 12;
    public static final int SLOWER_ENEMIES = 13;
    public static final int WEAKER_ENEMIES = 14;
    public static final int WAVE_BONUS = 15;
    // one-level rewards from here on: bought with "Unlock"
    public static final int UNLOCK_URANIUM = 16;
    public static final int UNLOCK_NAPALM = 17;
    public static final int UNLOCK_TELEPORT = 18;
    public static final int UNLOCK_MINES = 19;

    public static final int REWARD_COUNT = 20;

    private static final String REWARD_PREFIX = "ADReward:";

    private static final String[] names = {
        "Starting Money", "Starting Health", "Gun Damage", "Rocket Damage", "Ice Slow",
        "Flame Damage", "Anti-Air Damage", "Mortar Damage", "Tower Range", "Reload Speed",
        "Kill Bonus", "Sell Value", "Tower Discount", "Slower Enemies", "Weaker Enemies",
        "Wave Bonus", "Uranium Gun Tower", "Napalm Tower", "Teleporter", "Mine Layer" };

    // what one level adds (bonus = level * step)
    private static final int[] steps = {
        10, 2, 10, 10, 15, 10, 10, 10, 5, 5, 5, 5, 5, 4, 4, 5, 1, 1, 1, 1 };

    // cost of level 1; level n costs n times this (unlockables: the only level)
    private static final int[] base_costs = {
        500, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 2000, 2000,
        1500, 500, 2000, 2500, 3000, 1500, 4000, 4000, 4000, 4000 };

    // '#' stands for the step
    private static final String[] texts = {
        "+# starting money", "+# starting health", "+#% gun tower damage",
        "+#% rocket tower damage", "+#% longer ice tower slow", "+#% flame tower damage",
        "+#% anti-air and SAM tower damage", "+#% mortar and artillery damage",
        "+#% tower range", "+#% faster tower reload", "+#% score per kill",
        "+#% money when selling towers", "-#% tower upgrade cost", "Enemies #% slower",
        "Enemies #% less health", "+# money at each new wave",
        "Unlocks the Uranium Gun Tower upgrade", "Unlocks the Flame Tower's Napalm upgrade",
        "Unlocks the Ice Tower's Teleporter upgrade", "Unlocks the Mortar's Mine Layer upgrade" };

    private static int[] levels = new int[REWARD_COUNT];

    public static void init() {
        SharedPreferences prefs = SDBackup.getPrefs();
        for (int idx = 0; idx < REWARD_COUNT; ++idx)
            levels[idx] = prefs.getInt(REWARD_PREFIX + idx, 0);
    }

    public static int getRewardPoints() {
        return SDBackup.getPrefs().getInt(C.REWARD_POINTS_PREF_STR, 0);
    }

    public static void addRewardPoints(int points) {
        SharedPreferences.Editor e = SDBackup.editPrefs();
        e.putInt(C.REWARD_POINTS_PREF_STR, getRewardPoints() + points);
        SDBackup.commitPrefs(e);
    }

    public static int rewardLevel(int idx) { return levels[idx]; }

    /** What the reward adds in play: level times step (1 for an unlocked upgrade). */
    public static int bonus(int idx) { return levels[idx] * steps[idx]; }

    public static boolean isUnlockable(int idx) { return idx >= UNLOCK_URANIUM; }

    public static String name(int idx) { return names[idx]; }

    public static int nextLevelRewardCost(int idx) {
        if (isUnlockable(idx))
            return base_costs[idx];
        return base_costs[idx] * (levels[idx] + 1);
    }

    public static String nextLevelRewardString(int idx) {
        return texts[idx].replace("#", Integer.toString(steps[idx]));
    }

    /** Buys the next level when affordable and below the cap; true when bought. */
    public static boolean tryReward(int idx) {
        int max_level = isUnlockable(idx) ? 1 : C.FREE_UPGRADE_MAX;
        int cost = nextLevelRewardCost(idx);
        int points = getRewardPoints();
        if (levels[idx] >= max_level || cost > points)
            return false;

        levels[idx]++;
        SharedPreferences.Editor e = SDBackup.editPrefs();
        e.putInt(REWARD_PREFIX + idx, levels[idx]);
        e.putInt(C.REWARD_POINTS_PREF_STR, points - cost);
        SDBackup.commitPrefs(e);
        return true;
    }
}
