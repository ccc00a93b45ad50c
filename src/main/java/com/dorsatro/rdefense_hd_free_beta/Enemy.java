package com.dorsatro.rdefense_hd_free_beta;

/**
 * An enemy on the map. Positions are kept in eighths of a pixel and name the enemy's centre.
 */
public final class Enemy extends GridObject {
	public static final int FLAME_SLOTS = 4;

	Enemy next;
	public Enemy grid_next;
	int type;
	int x, y;
	/** Ground units: the cell walked to. Air units: the point flown to, in eighths. */
	int target_x, target_y;
	int health, max_health;
	int slow_counter;
	int first_state;
	int death_frame = -1;
	int orientation = C.RIGHT;
	int[] flame_frame = new int[FLAME_SLOTS];
	int[] flame_x = new int[FLAME_SLOTS];
	int[] flame_y = new int[FLAME_SLOTS];
	/** Game steps each flame still burns, each doing a point of damage. */
	int[] flame_time = new int[FLAME_SLOTS];

	Enemy(int type) {
		this.type = type;
		java.util.Arrays.fill(flame_frame, -1);
	}

	@Override
	public int getClassType() {
		return 0;
	}

	public int calcPixelX() {
		return x >> 3;
	}

	public int calcPixelY() {
		return y >> 3;
	}

	public int getType() {
		return type;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getFirstState() {
		return first_state;
	}

	/** -1 while alive, else the state index it died at. */
	public int getDeathFrame() {
		return death_frame;
	}

	public int getSlowCounter() {
		return slow_counter;
	}

	public int getFlameCount() {
		return FLAME_SLOTS;
	}

	/** Below 0 for an empty slot. */
	public int getFlameFrame(int idx) {
		return flame_frame[idx];
	}

	public int getFlameX(int idx) {
		return flame_x[idx];
	}

	public int getFlameY(int idx) {
		return flame_y[idx];
	}

	public int getHealth() {
		return health;
	}

	public int getMaxHealth() {
		return max_health;
	}
}
