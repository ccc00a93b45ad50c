/*
 * Shows a tower's upgrade panel as an overlay of four buttons in a two-by-two grid. enable()
 * attaches a tower, starts an opening animation and fills in the button labels. draw() grows a box
 * from the tower's cell to the panel rectangle, then draws the panel and its buttons. Touches are
 * passed on to the buttons: a release on a button calls GameState.upgradeTower with that button's
 * id and closes the panel, and a press outside the panel closes it. The panel is open exactly
 * while tower is non-null, and fingerDown, fingerUp and draw each return that.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class UpgradeDialog
{

  /**
   * State index at which the opening animation ends, set in enable() to the starting index plus
   * ANIMATE_FRAMES.
   */
  private                       int       final_frame;
  private       GameTower       tower;
  private       UpgradeButton[] button;
  Rect          bounds        = new Rect();
  /**
   * Box drawn while opening; it starts as a zero-size point at the tower's cell centre.
   */
  private       Rect            anim_bounds;
  private       Rect            anim_bounds_inc;

  private static final int ANIMATE_FRAMES     = 8;
  private static final int BACKGROUND_COLOR   = 0x30000000;
  /**
   * Margin between the screen edge and the panel on every side, one and a quarter grid cells.
   */
  private static final int BORDER             = C.GRID_PIXEL_SIZE * 5 / 4;
  private static final int OUTLINE_COLOR      = 0x90000000;
  private static final int BUTTON_PAD         = 15;
  private static final int BUTTON_IPAD        = 10;



  public UpgradeDialog()
  {
    bounds.left     = BORDER;
    bounds.top      = BORDER;
    bounds.right    = C.PIXEL_WIDTH-BORDER;
    bounds.bottom   = C.PIXEL_HEIGHT-BORDER;

    anim_bounds     = new Rect();
    anim_bounds_inc = new Rect();

    button          = new UpgradeButton[4];

    final int x1    = bounds.left           + BUTTON_PAD;
    // The columns split the space between the pads and leave a BUTTON_IPAD gap in the middle; with
    // left 40 and right 440, x2 is (40+440-10)/2 = 235 and x3 is 245.
    final int x2    = (bounds.left + bounds.right - BUTTON_IPAD)/2;
    final int x3    = x2 + BUTTON_IPAD;
    final int x4    = bounds.right          - BUTTON_PAD;

    final int y1    = bounds.top            + BUTTON_PAD;
    final int y2    = (bounds.top + bounds.bottom - BUTTON_IPAD)/2;
    final int y3    = y2 + BUTTON_IPAD;
    final int y4    = bounds.bottom         - BUTTON_PAD;


    // The first button is the sell button
    button[0] = new UpgradeButton(x1,y1,x2,y2);
    // The other three buttons get their ids in initButtons() once a tower is attached.
    button[0].init(TowerData.SELL);

    button[1] = new UpgradeButton(x3,y1,x4,y2);
    button[2] = new UpgradeButton(x1,y3,x2,y4);
    button[3] = new UpgradeButton(x3,y3,x4,y4);
  }



  public boolean fingerDown(final int xpos, final int ypos)
  {
    if (tower != null)
    {
      // Edges count as inside the panel.
      if (xpos >= bounds.left  && xpos <= bounds.right && ypos >= bounds.top    && ypos <= bounds.bottom)
      {
        for(int i=0; i<button.length; i++)
        {
          // Every button receives the press, and each one checks the position for itself.
          button[i].fingerDown(xpos, ypos);
        }
      }
      else
      {
        // If the touch is outside of the dialog, then close it
        tower = null;
      }
    }

    return (tower != null);
  }



  public void fingerDrag(final int xpos, final int ypos)
  {
    for(int i=0; i<button.length; i++)
    {
      button[i].fingerDrag(xpos, ypos);
    }
  }



  public boolean fingerUp(final int xpos, final int ypos, final GameState game_state)
  {
    for(int i=0; i<button.length; i++)
    {
      // Stops at the first button that reports the release, so one release applies at most one
      // upgrade.
      if(button[i].fingerUp(xpos,ypos))
      {
        game_state.upgradeTower(tower, button[i].getTowerId());
        tower = null;
        break;
      }
    }

    return (tower != null);
  }



  public boolean draw(final Canvas canvas, final Paint paint, final int available_cash, final int state_idx)
  {
    if (tower != null)
    {
      // If opened at state index 100, final_frame is 108: draws at indexes 100 to 107 animate, and
      // from 108 on the full panel shows.
      final int frame_countdown = final_frame - state_idx;
      if (frame_countdown > 0)
      {
        // The box grows one step on each draw call, while the switch to the full panel depends
        // only on state_idx.
        anim_bounds.left  += anim_bounds_inc.left;
        anim_bounds.right += anim_bounds_inc.right;
        anim_bounds.top   += anim_bounds_inc.top;
        anim_bounds.bottom+= anim_bounds_inc.bottom;

        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRect(anim_bounds, paint);
        // The shared paint is returned to FILL after the outline so later drawing is not left in
        // stroke mode.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(OUTLINE_COLOR);
        canvas.drawRect(anim_bounds, paint);
        paint.setStyle(Paint.Style.FILL);
      }
      else
      {
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRect(bounds, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(OUTLINE_COLOR);
        canvas.drawRect(bounds, paint);
        paint.setStyle(Paint.Style.FILL);


        for(int i=0; i<button.length; i++)
        {
          button[i].draw(canvas, available_cash);
        }
      }
    }

    return (tower != null);
  }



  public void disable()
  {
    tower = null;
  }



  public void enable(final GameTower tower, final int xbase, final int ybase, final int state_idx)
  {
    final_frame = state_idx + ANIMATE_FRAMES;

    // The tower's cell centre in map pixels minus the view offset; setting both edges to one value
    // collapses the box to a point.
    anim_bounds.left    = anim_bounds.right    = tower.getGridX()*C.GRID_PIXEL_SIZE + C.GRID_PIXEL_SIZE/2 - xbase;
    anim_bounds.top     = anim_bounds.bottom   = tower.getGridY()*C.GRID_PIXEL_SIZE + C.GRID_PIXEL_SIZE/2 - ybase;

    // Each step is an eighth of the distance to the final edge, truncated by integer
    // division, so after ANIMATE_FRAMES steps the box can fall up to 7 px short; draw() then
    // switches to the exact bounds.
    anim_bounds_inc.left    = (bounds.left    - anim_bounds.left  )/ANIMATE_FRAMES;
    anim_bounds_inc.right   = (bounds.right   - anim_bounds.right )/ANIMATE_FRAMES;
    anim_bounds_inc.top     = (bounds.top     - anim_bounds.top   )/ANIMATE_FRAMES;
    anim_bounds_inc.bottom  = (bounds.bottom  - anim_bounds.bottom)/ANIMATE_FRAMES;

    this.tower = tower;
    // Must follow the assignment above, since initButtons() does nothing while tower is null.
    initButtons();
  }



  public void initButtons()
  {
    if (tower != null)
    {
      final int tower_type = tower.getType();
      button[0].setSellLabel(TowerData.sellValue(tower_type));
      // Buttons 1 to 3 get upgrade options 0 to 2 of the tower's type.
      for(int i=1; i<button.length; i++)
      {
        button[i].init(TowerData.upgradeType(tower_type,i-1));
      }
    }
  }



}
