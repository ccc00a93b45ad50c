/*
 * For every tower type from 1 up and every column of a 20 by 12 collision grid, checks that
 * CollisionGrid.setupGrid sets the tower's rightmost coarse column at least as far right as its
 * attack range reaches. Each miss is added to one string, so a single run reports every failing
 * type and column.
 */
package com.dorsatro.rdefense_hd_free_beta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A tower searches every collision grid cell its range reaches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollisionGridTest {
  /** GameState.findTarget takes enemies up to attackRadius from the tower's centre. */
  @Test
  public void towerBoundsCoverEveryCoarseCellInAttackRange() {
    GameDriver d = GameDriver.start();
    CollisionGrid grid = new CollisionGrid(20, 12);
    // A coarse cell spans three grid cells.
    int coarse = 3 * C.GRID_PIXEL_SIZE;
    StringBuilder missed = new StringBuilder();
    for (int type = 1; type < TowerData.TOWER_TYPE_COUNT; type++) {
      for (int gx = 0; gx < 20; gx++) {
        GameTower t = new GameTower(type, gx, 5);
        grid.setupGrid(t);
        int reach = gx * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE + TowerData.attackRadius(type);
        // reach / coarse is the coarse column holding the farthest pixel in range, for instance
        // 500 / 120 = 4. The cap is 6 because 20 columns over 3 give coarse columns 0 to 6.
        if (t.cright < Math.min(6, reach / coarse)) {
          missed.append(" type " + type + " at column " + gx + " reaches x=" + reach);
        }
      }
    }
    d.close();
    assertEquals("", missed.toString());
  }
}
