package com.dorsatro.rdefense_hd_free_beta;

import java.util.Arrays;

/** CollisionGrid.java

    Coarse grid of enemy lists, used to limit the collision checks
    a tower has to make to the cells near its attack radius.
 */

public final class CollisionGrid
{
    // must be divisible by grid pixel size
    private static final int CGRID_PIXEL_SIZE = C.GRID_PIXEL_SIZE * 3;
    /**
     * Each cell heads a list chained through Enemy.grid_next.
     */
    private Enemy [] grid;
    private int gridw, gridh;

    /** constructor
     */
    public CollisionGrid(int grid_width, int grid_height)
    {
        // Rounds up to whole coarse cells: 15 cells at GRID_PIXEL_SIZE 40 gives (600 + 119) / 120
        // = 5.
        int pixelW = grid_width * C.GRID_PIXEL_SIZE + CGRID_PIXEL_SIZE - 1;
        int pixelH = grid_height * C.GRID_PIXEL_SIZE + CGRID_PIXEL_SIZE - 1;

        gridw = pixelW / CGRID_PIXEL_SIZE;
        gridh = pixelH / CGRID_PIXEL_SIZE;
        grid = new Enemy [gridw * gridh];
    }
            
    /** Reset the collision grid
     */
    public void reset() {
        // Only the heads are cleared; an enemy's grid_next is overwritten when it is next added.
        Arrays.fill(grid, null);
    }

    /** Add an enemy to the grid at the appropriate place
     */
    public void add(Enemy en) {
        // Pixel positions must lie inside the map, or the index falls outside the array.
        int idx = (en.calcPixelY() / CGRID_PIXEL_SIZE) * gridw +
            en.calcPixelX() / CGRID_PIXEL_SIZE;
        // An enemy must be added at most once per reset; adding it twice links it to itself.
        en.grid_next = grid[idx];
        grid[idx] = en;
    }

    /** Get the grid element list for a particular grid location
     */
    public Enemy getList(int gridx, int gridy) {
        return grid[gridy * gridw + gridx];
    }

    /** Calculate the minimum grid square and maximum square bounds of
        the square bounding the tower and set it into the Tower
        object.
    */
    public void setupGrid(GameTower tower) {
        int tower_x = tower.getGridX() * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE;
        int tower_y = tower.getGridY() * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE;
        int radius = TowerData.attackRadius(tower.getType());
        // Measured from the tower's centre, as its range is. The bounds are inclusive and clamped
        // to the grid.
        int left = (tower_x - radius) / CGRID_PIXEL_SIZE;
        if (left < 0) left = 0;
        int right = (tower_x + radius) / CGRID_PIXEL_SIZE;
        if (right >= gridw) right = gridw-1;
        int top = (tower_y - radius) / CGRID_PIXEL_SIZE;
        if (top < 0) top = 0;
        int bottom = (tower_y + radius) / CGRID_PIXEL_SIZE;
        if (bottom >= gridh) bottom = gridh-1;

        tower.setCollisionBounds(left, right, top, bottom);
    }
};
