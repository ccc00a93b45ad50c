package com.dorsatro.rdefense_hd_free_beta;

/**
 * Something standing on the map (a tower or an enemy), chained through next_y in drawing order.
 */
public abstract class GridObject {
	public GridObject next_y;
	/** Pixel y the drawing order sorts by. */
	int sort_y;

	/** 1 for a tower, 0 for an enemy. */
	public abstract int getClassType();
}
