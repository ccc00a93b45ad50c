package com.dorsatro.rdefense_hd_free_beta;

/**
 * The map a game is played on: a grid of cells (C.OPEN .. C.END) matching the basic_level art,
 * its start cells, and the wave being played.
 */
public final class LevelData {
	private static final int GRID_WIDTH = 20;
	private static final int GRID_HEIGHT = 12;
	private static final String[] MAP_NAMES = {
		"Open Field", "Reverse Field", "Narrow Gate", "Corner Run", "Long Way"
	};
	/**
	 * Per map: start column, first and last start row, exit column, first and last exit row.
	 * Rows 0 and 11 are walls on every map.
	 */
	private static final int[][] MAP_LAYOUTS = {
		{0, 1, 10, 19, 1, 10},
		{19, 1, 10, 0, 1, 10},
		{0, 5, 6, 19, 5, 6},
		{0, 1, 3, 19, 8, 10},
		{0, 1, 2, 0, 9, 10},
	};

	int[] cells;
	int[] start_x, start_y;
	boolean[] is_start;
	int level_num;

	public LevelData(int map_id) {
		int[] layout = MAP_LAYOUTS[map_id < 0 || map_id >= MAP_LAYOUTS.length ? 0 : map_id];
		cells = new int[GRID_WIDTH * GRID_HEIGHT];
		is_start = new boolean[cells.length];
		for (int x = 0; x < GRID_WIDTH; x++) {
			cells[x] = C.WALL;
			cells[(GRID_HEIGHT - 1) * GRID_WIDTH + x] = C.WALL;
		}
		int count = layout[2] - layout[1] + 1;
		start_x = new int[count];
		start_y = new int[count];
		for (int i = 0; i < count; i++) {
			start_x[i] = layout[0];
			start_y[i] = layout[1] + i;
			is_start[start_y[i] * GRID_WIDTH + start_x[i]] = true;
		}
		for (int y = layout[4]; y <= layout[5]; y++) {
			cells[y * GRID_WIDTH + layout[3]] = C.END;
		}
		level_num = 1;
	}

	public static int getImageID() {
		return R.drawable.basic_level;
	}

	public static String getName(int map) {
		return MAP_NAMES[map];
	}

	public int getGridWidth() {
		return GRID_WIDTH;
	}

	public int getGridHeight() {
		return GRID_HEIGHT;
	}

	public int getStartCount() {
		return start_x.length;
	}

	public int getStartX(int idx) {
		return start_x[idx];
	}

	public int getStartY(int idx) {
		return start_y[idx];
	}

	/** The wave being played, from 1. */
	public int getLevelNum() {
		return level_num;
	}

	public LevelOverlay[] getLevelOverlays() {
		return null;
	}

	public LevelOverlay[] getLevelUnderlays() {
		return null;
	}
}
