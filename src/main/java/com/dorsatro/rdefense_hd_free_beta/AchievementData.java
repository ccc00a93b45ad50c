/*
 * Keeps the player's achievement flags and progress counters, and the name and description of each
 * achievement id. init replaces the in-memory flags and counters with the stored ones and fills
 * the text tables, so it must run before getName or getDescription. Each play hook bumps a counter
 * where one applies and offers every goal reached to earn, which sets a flag only once and tells
 * the GameState through achievementEarned. Any change sets changed, and trySaveProgress writes
 * only then; for example, id 45 is TYPE_KILLS + 3, the Truck kill goal.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.content.SharedPreferences;

/**
 * Static table of the 83 achievements and the counters that earn them. Earned flags are stored
 * under "ADAchievement:" + id, counters under "ADAchieveCount:" + index; trySaveProgress writes
 * them. The play hooks below are called by the game and post event 10 for each new achievement.
 */
public final class AchievementData
{
    /**
     * Equals SELL + 1: the group sizes below add up to 11 + 11 + 10 + 10 + 11 + 5 + 5 + 19 + 1 =
     * 83.
     */
    public static final int ACHIEVEMENT_COUNT = 83;

    // first id of each group
    private static final int WIN = 0;          // 11: difficulty 0..10
    private static final int PERFECT_WIN = 11; // 11: difficulty 0..10
    private static final int SURVIVAL = 22;    // 10: waves 10..100
    private static final int KILLS = 32;       // 10: KILL_GOALS
    private static final int TYPE_KILLS = 42;  // 11: 100 of enemy type 0..10
    private static final int BUILDS = 53;      // 5: BUILD_GOALS
    private static final int UPGRADES = 58;    // 5: BUILD_GOALS
    /**
     * Tower type t earns id 62 + t, so types 1..19 fill ids 63..81 (see countBuild).
     */
    private static final int TOWER_TYPE = 63;  // 19: tower type 1..19
    private static final int SELL = 82;

    // counters: all kills, kills per enemy type (11), towers built, upgrades
    private static final int KILL_COUNT = 0;
    /**
     * Index TYPE_KILL_COUNT + enemy type, so the 11 per-type counters take 1..11 and BUILD_COUNT
     * follows at 12.
     */
    private static final int TYPE_KILL_COUNT = 1;
    private static final int BUILD_COUNT = 12;
    private static final int UPGRADE_COUNT = 13;
    /**
     * Size of counters, one past the last counter index.
     */
    private static final int COUNTER_COUNT = 14;

    private static final String ACHIEVED_PREFIX = "ADAchievement:";
    private static final String COUNTER_PREFIX = "ADAchieveCount:";

    /**
     * Goal idx earns group base + idx, so each goal array must keep the size of its group above.
     */
    private static final int[] KILL_GOALS = { 10, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 25000 };
    private static final int[] BUILD_GOALS = { 10, 50, 100, 500, 1000 };
    private static final int TYPE_KILL_GOAL = 100;

    private static final String[] enemy_names = {
        "Soldier", "Runner", "Heavy Soldier", "Truck", "Light Tank", "Heavy Tank", "Titan",
        "Helicopter", "Jet", "Bomber", "Mothership" };
    private static final String[] tower_names = {
        "Gun Tower", "Heavy Gun Tower", "Uranium Gun Tower", "Rocket Tower", "Rocket Tower II",
        "Rocket Tower III", "Ice Tower", "Ice Tower II", "Freeze Tower", "Anti-Air Tower",
        "Anti-Air Tower II", "SAM Tower", "SAM Tower II", "Mortar", "Artillery", "Flame Tower",
        "Napalm Tower", "Teleporter", "Mine Layer" };

    /**
     * Shared by every caller; only init reads them from storage and only trySaveProgress writes
     * them back.
     */
    private static boolean[] achieved = new boolean[ACHIEVEMENT_COUNT];
    private static int[] counters = new int[COUNTER_COUNT];
    private static boolean changed = false;   // anything new since the last store
    /**
     * Null until init fills them.
     */
    private static String[] names, descriptions;

    /**
     * changed is cleared after loading, so a freshly loaded table is not written back until a hook
     * changes something.
     */
    public static void init() {
        SharedPreferences prefs = SDBackup.getPrefs();
        for (int id = 0; id < ACHIEVEMENT_COUNT; ++id)
            achieved[id] = prefs.getBoolean(ACHIEVED_PREFIX + id, false);
        for (int idx = 0; idx < COUNTER_COUNT; ++idx)
            counters[idx] = prefs.getInt(COUNTER_PREFIX + idx, 0);
        changed = false;

        names = new String[ACHIEVEMENT_COUNT];
        descriptions = new String[ACHIEVEMENT_COUNT];
        // Difficulty levels 0..10 give WIN and PERFECT_WIN eleven ids each.
        for (int level = 0; level <= 10; ++level) {
            set(WIN + level, "Victory at Level " + level, "Win a game at difficulty level " + level);
            set(PERFECT_WIN + level, "Perfect Victory at Level " + level,
                "Win a game at difficulty level " + level + " without losing any health");
        }
        for (int idx = 0; idx < 10; ++idx) {
            // Survival idx covers waves 10, 20, ... 100: idx 4 is wave 50, id 26.
            int wave = (idx + 1) * 10;
            set(SURVIVAL + idx, "Survival: Wave " + wave, "Reach wave " + wave + " in survival mode");
            String goal = NumberFormatter.format(KILL_GOALS[idx]);
            set(KILLS + idx, goal + " Enemies Destroyed", "Destroy " + goal + " enemies in all");
        }
        // The loop runs over enemy_names, so its length must equal the TYPE_KILLS group size.
        for (int type = 0; type < enemy_names.length; ++type)
            set(TYPE_KILLS + type, enemy_names[type] + " Hunter",
                "Destroy " + TYPE_KILL_GOAL + " " + enemy_names[type] + "s");
        for (int idx = 0; idx < BUILD_GOALS.length; ++idx) {
            String goal = NumberFormatter.format(BUILD_GOALS[idx]);
            set(BUILDS + idx, goal + " Towers Built", "Build " + goal + " towers in all");
            set(UPGRADES + idx, goal + " Upgrades", "Upgrade towers " + goal + " times in all");
        }
        // idx 0 names tower type 1, matching the offset of -1 in countBuild.
        for (int idx = 0; idx < tower_names.length; ++idx)
            set(TOWER_TYPE + idx, tower_names[idx] + " Built",
                "Place or upgrade to the " + tower_names[idx]);
        set(SELL, "Tower Sold", "Sell a tower");
    }

    private static void set(int id, String name, String description) {
        names[id] = name;
        descriptions[id] = description;
    }

    /** Stores the earned flags and counters if anything changed since the last store. */
    public static void trySaveProgress() {
        if (!changed)
            return;
        // Only earned flags are put, so a flag stored true is never turned back to false here;
        // every counter is rewritten.
        SharedPreferences.Editor e = SDBackup.editPrefs();
        for (int id = 0; id < ACHIEVEMENT_COUNT; ++id) {
            if (achieved[id])
                e.putBoolean(ACHIEVED_PREFIX + id, true);
        }
        for (int idx = 0; idx < COUNTER_COUNT; ++idx)
            e.putInt(COUNTER_PREFIX + idx, counters[idx]);
        SDBackup.commitPrefs(e);
        changed = false;
    }

    public static boolean isAchieved(int id) { return achieved[id]; }

    public static String getName(int id) { return names[id]; }

    public static String getDescription(int id) { return descriptions[id]; }

    /**
     * Counted afresh on each call; GameState.getEnemyKillBonus adds it as a percent per kill.
     */
    public static int totalCount() {
        int count = 0;
        for (int id = 0; id < ACHIEVEMENT_COUNT; ++id) {
            if (achieved[id])
                ++count;
        }
        return count;
    }

    //////  play hooks, called by the game

    public static void enemyKilled(GameState game_state, int enemy_type) {
        // Both counters are raised before any goal is checked, so the kill that reaches a goal
        // earns it.
        int kills = ++counters[KILL_COUNT];
        int type_kills = ++counters[TYPE_KILL_COUNT + enemy_type];
        changed = true;
        // Every reached goal is offered and earn ignores ones already held: at 250 kills ids
        // 32..35 are all offered, so goals missed earlier are caught up.
        for (int idx = 0; idx < KILL_GOALS.length; ++idx) {
            if (kills >= KILL_GOALS[idx])
                earn(game_state, KILLS + idx);
        }
        if (type_kills >= TYPE_KILL_GOAL)
            earn(game_state, TYPE_KILLS + enemy_type);
    }

    public static void towerBuilt(GameState game_state, int tower_type) {
        countBuild(game_state, BUILD_COUNT, BUILDS, tower_type);
    }

    public static void towerUpgraded(GameState game_state, int tower_type) {
        countBuild(game_state, UPGRADE_COUNT, UPGRADES, tower_type);
    }

    /**
     * No counter: only the first sale earns anything and sets changed.
     */
    public static void towerSold(GameState game_state) {
        earn(game_state, SELL);
    }

    public static void waveReached(GameState game_state, int wave, boolean survival_mode) {
        if (!survival_mode)
            return;
        // The loop stops at the first wave goal not reached: wave 35 offers ids 22, 23 and 24
        // (waves 10, 20, 30).
        for (int idx = 0; idx < 10 && wave >= (idx + 1) * 10; ++idx)
            earn(game_state, SURVIVAL + idx);
    }

    public static void gameWon(GameState game_state, int difficulty_level, boolean perfect) {
        // difficulty_level must be 0..10, the range of both groups.
        earn(game_state, WIN + difficulty_level);
        if (perfect)
            earn(game_state, PERFECT_WIN + difficulty_level);
    }

    private static void countBuild(GameState game_state, int counter, int first_id, int tower_type) {
        int count = ++counters[counter];
        changed = true;
        for (int idx = 0; idx < BUILD_GOALS.length; ++idx) {
            if (count >= BUILD_GOALS[idx])
                earn(game_state, first_id + idx);
        }
        // Tower type 1 gives id 63; each build or upgrade offers the id of the resulting type.
        earn(game_state, TOWER_TYPE + tower_type - 1);
    }

    private static void earn(GameState game_state, int id) {
        // Returning here keeps a held achievement from posting a second alert.
        if (achieved[id])
            return;
        achieved[id] = true;
        changed = true;
        game_state.achievementEarned(id);
    }
}
