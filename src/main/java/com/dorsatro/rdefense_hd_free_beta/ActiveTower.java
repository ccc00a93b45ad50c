package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** ActiveTower - the tower currently being dragged into position,
    along with its grid position and placement highlight.
 */

public final class ActiveTower
{
    /**
     * Set only through setPosition, in grid cells; pixel positions are these times
     * C.GRID_PIXEL_SIZE.
     */
    private int gridx, gridy;   // current position of active tower
    private Rect rect;
    private RectF rectf;

    // State index at which the position was last set.  Placement
    // validity is only rechecked once the game state index has moved
    // more than DRAG_CHECK_TOLERANCE past it.  A negative value skips
    // the placement check and the tower image.
    private int position_state;
    private int tower_id;       // one of the constants in TowerData. -1 if none

    private static final int DRAG_CHECK_TOLERANCE = 6;  // state steps to wait before rechecking placement

    private static final int VALID_COLOR   = 0x90606060;
    private static final int INVALID_COLOR = 0x90ff0000;

    /** Constructor.
     */
    public ActiveTower()
    {
        rect = new Rect();
        rectf = new RectF();
        tower_id = -1;  // invalid
    }

    /** Draw the currently active tower at the current position and position_state.
     */
    public void draw(Canvas canvas, Paint paint, GameState game_state)
    {
        if (tower_id >= 0) {
            boolean valid = true;

            // Until the state index is more than DRAG_CHECK_TOLERANCE past position_state, valid
            // stays true and the highlight uses VALID_COLOR.
            if (position_state >= 0 &&
                    (game_state.getStateIndex() - position_state) > DRAG_CHECK_TOLERANCE)
                valid = game_state.checkTowerPlacement(gridx, gridy,
                                                       tower_id, false);
                
            // The radius is drawn only for a valid spot, and only when option 4 is on.
            if (valid && OptionsData.optionValue(OptionsData.SHOW_TURRET_RANGE)) {
                // render active tower's radius.
                paint.setColor(0x2000ffff);
                // Centre of the cell. With GRID_PIXEL_SIZE 40 and gridx 3, x = 3*40 + 20 = 140.
                int x = gridx * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE;
                int y = gridy * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE;
                int r = TowerData.attackRadius(tower_id);
                rectf.left = x - r;
                rectf.right = x + r;
                rectf.top = y - r;
                rectf.bottom = y + r;
                canvas.drawOval(rectf, paint);
            }

            paint.setColor(valid ? VALID_COLOR : INVALID_COLOR);
            rect.left = gridx * C.GRID_PIXEL_SIZE;
            rect.top = gridy * C.GRID_PIXEL_SIZE;
            rect.right = rect.left + C.GRID_PIXEL_SIZE;
            rect.bottom = rect.top + C.GRID_PIXEL_SIZE;
            canvas.drawRect(rect, paint);
            if (position_state >= 0) {
                // Images are drawn only for a non-negative position_state; a negative one leaves
                // just the highlight square.
                canvas.drawBitmap(TowerData.image(tower_id),
                                  rect.left, rect.top, paint);
                // display the tower directional image at a fixed
                // 270 degree angle.
                Bitmap dir_img = TowerData.getDirectionImage(tower_id, 270);
                if (dir_img != null) {

                    // Drawn raised by the tower's height above the cell's top edge.
                    canvas.drawBitmap(dir_img,
                                      rect.left, rect.top -
                                      TowerData.towerHeight(tower_id),
                                      paint);
                }
            }
        }
    }

    /** Set position and check position_state.
     */
    public void setPosition(int x, int y, int state)
    {
        // Staying in the same cell with a non-negative state keeps the older position_state, so
        // the recheck delay is counted from when the cell was entered.
        if (x != gridx || y != gridy || state < 0) { 
            gridx = x;
            gridy = y;
            position_state = state;
        }
    }

    /** Set type of active tower. 
        @param tower_id a constant from TowerData or -1
    */
    public void setTowerId(int tower_id)
    {
        // Not range-checked; draw uses any non-negative value as a TowerData index.
        this.tower_id = tower_id;
    }

    /** Get tower id we're swapping into game.
        @return one of the TowerData constants or -1 if nothing is 
        currently active.
     */
    public int getTowerID() {
        return tower_id;
    }
}
