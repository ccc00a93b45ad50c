package com.dorsatro.rdefense_hd_free_beta;

/**
 * A tower standing on a grid cell.
 */
public final class GameTower extends GridObject {
	public GameTower next;
	int type;
	int gridx, gridy;
	int direction;
	/** Game steps until the tower can fire again. */
	int reload;
	/** The collision grid cells it searches for targets, set by CollisionGrid.setupGrid. */
	int cleft, cright, ctop, cbottom;

	GameTower(int type, int gridx, int gridy) {
		this.type = type;
		this.gridx = gridx;
		this.gridy = gridy;
		direction = 270;
	}

	@Override
	public int getClassType() {
		return 1;
	}

	public int getType() {
		return type;
	}

	public int getGridX() {
		return gridx;
	}

	public int getGridY() {
		return gridy;
	}

	/** Degrees from 0 to 359, 270 pointing up. */
	public int getDirection() {
		return direction;
	}

	public void setCollisionBounds(int left, int right, int top, int bottom) {
		cleft = left;
		cright = right;
		ctop = top;
		cbottom = bottom;
	}
}
