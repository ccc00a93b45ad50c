/*
 * Turns finger and back-key events into game actions through a small state machine that tracks
 * whether a tower button is pressed, a tower is being placed, or the upgrade dialog is open.
 * Touches act only in run states 0, 3 and 4; tower buttons and tower taps work only in 0 and 4. A
 * finger-down in run state 5 resumes the game, and drags or lifts in any other run state reset to
 * STATE_NONE. A gesture is expected to arrive as a fingerDown, any number of fingerDrag calls, and
 * then a fingerUp that commits the action.
 */
package com.dorsatro.rdefense_hd_free_beta;

// manages game input
public class GameInput {
  private static final int STATE_NONE = 0;
  private static final int STATE_TOWER_BUTTON_ACTIVE = 1;
  private static final int STATE_TOWER_SELECTED = 2;
  private static final int STATE_UPGRADE_DIALOG = 3;
  private static final int STATE_UPGRADE_CANCEL = 4;
  /**
   * Tap radius of 15 pixels, squared. For example, a move of 9 by 12 gives 81 + 144 = 225, which
   * still counts as a tap.
   */
  private static final int TOUCH_TOLERANCE_SQ = 15 * 15;
  private int pressed_x;
  private int pressed_y;
  private int last_move_x;
  private int last_move_y;
  private int state;

  // constructor
  public GameInput() {
    init();
  }

  // initialization method
  public void init() {
    state = STATE_NONE;
  }

  // handler method for finger-down action
  public void fingerDown(int x, int y, Display game_display, GameState game_state) {
    int run_state = game_state.getRunState();
    // run states 0, 3 and 4: start scrolling, select towers, press buttons
    // run state 5: resume the game
    if (run_state == 0 || run_state == 3
        || run_state == 4) {
      pressed_x = x;
      pressed_y = y;
      last_move_x = x;
      last_move_y = y;
      switch (state) {
        case STATE_UPGRADE_DIALOG:
          // A press the dialog does not accept clears the active tower and enters
          // STATE_UPGRADE_CANCEL; the following fingerUp resets to STATE_NONE through its default
          // case.
          if (!game_display.upgradeDialogFingerDown(last_move_x, last_move_y)) {
            state = STATE_UPGRADE_CANCEL;
            game_display.clearActiveTower();
          }
          break;
        default:
          // just a button press?
          if (run_state == 0 || run_state == 4) {
            // start dragging a tower button
            if (game_display.checkTowerButtons(false, x, y, x, y)) {
              state = STATE_TOWER_BUTTON_ACTIVE;
            }
          }
          // The pause and fast-forward buttons register the press in every accepted run state
          // without changing the input state.
          game_display.pauseButtonFingerDown(last_move_x, last_move_y, run_state);
          game_display.fastFwdButtonFingerDown(last_move_x, last_move_y, run_state);
          break;
      }
    } else if (run_state == 5) {
      game_state.resumeGame();
    }
  }

  // handler method for finger drag action
  public void fingerDrag(int x, int y, Display game_display, GameState game_state) {
    int run_state = game_state.getRunState();
    if (run_state == 0 || run_state == 3
        || run_state == 4) {
      int gridx = game_display.screen2GridX(x, game_state);
      int gridy = game_display.screen2GridY(y, true, game_state);
      switch (state) {
        case STATE_NONE:
          // Scrolls by the movement since the previous event, not since the press.
          game_display.scrollView(x - last_move_x, y - last_move_y, game_state.getLevelData());
          break;
        case STATE_TOWER_BUTTON_ACTIVE:
          // Passes the original press point along with the current one. Only when this returns
          // true does the gesture become tower placement, after which the tower follows the
          // finger.
          if (game_display.checkTowerButtons(true, x, y, pressed_x, pressed_y)) {
            state = STATE_TOWER_SELECTED;
            game_display.moveActiveTower(gridx, gridy, game_state.getStateIndex());
          }
          break;
        case STATE_TOWER_SELECTED:
          game_display.moveActiveTower(gridx, gridy, game_state.getStateIndex());
          break;
        case STATE_UPGRADE_DIALOG:
          game_display.upgradeDialogFingerDrag(x, y);
          break;
      }
      // Updated after every case, so each drag is measured from the event before it and fingerUp
      // can use the last position.
      last_move_x = x;
      last_move_y = y;
    } else
      state = STATE_NONE;
  }

  // handler method for up finger action
  public void fingerUp(Display game_display, GameState game_state) {
    int run_state = game_state.getRunState();
    if (run_state == 0 || run_state == 3
        || run_state == 4) {
      // Uses the last recorded point because fingerUp receives no coordinates.
      int gridx = game_display.screen2GridX(last_move_x, game_state);
      int gridy = game_display.screen2GridY(last_move_y, true, game_state);
      switch (state) {
        case STATE_NONE:
          // Pause is checked before fast-forward, so one tap toggles at most one of them.
          if (game_display.pauseButtonFingerUp(last_move_x, last_move_y, run_state)) {
            game_state.togglePause();
          } else if (game_display.fastFwdButtonFingerUp(last_move_x, last_move_y, run_state)) {
            game_state.toggleFastFwd();
          } else if (run_state == 0 || run_state == 4) {
            // a tap that barely moved selects the tower under the finger
            int xdelta = last_move_x - pressed_x;
            int ydelta = last_move_y - pressed_y;
            if (xdelta * xdelta + ydelta * ydelta <= TOUCH_TOLERANCE_SQ) {
              // The tap lookup recomputes the row with false rather than the true used elsewhere.
              gridy = game_display.screen2GridY(last_move_y, false, game_state);
              GameTower selected_tower = game_state.findTowerAt(gridx, gridy);
              if (selected_tower != null) {
                state = STATE_UPGRADE_DIALOG;
                game_display.activateUpgradeDialog(selected_tower, game_state.getStateIndex());
              }
            }
          }
          break;
        case STATE_TOWER_BUTTON_ACTIVE:
          // Lifting before checkTowerButtons switched to placement clears the button and places
          // nothing.
          game_display.clearTowerButtons();
          state = STATE_NONE;
          break;
        case STATE_TOWER_SELECTED:
          // The active tower is cleared whether or not placement succeeds.
          game_state.tryPlaceTower(game_display.getActiveTowerID(), gridx, gridy);
          game_display.clearActiveTower();
          state = STATE_NONE;
          break;
        case STATE_UPGRADE_DIALOG:
          // The dialog keeps the input state while its handler returns true.
          if (!game_display.upgradeDialogFingerUp(last_move_x, last_move_y, game_state)) {
            state = STATE_NONE;
          }
          break;
        default:
          state = STATE_NONE;
          break;
      }
    } else
      state = STATE_NONE;
  }

  // handler method for back button press
  public boolean backPressed(Display game_display, GameState game_state) {
    boolean result;
    switch (state) {
      case STATE_NONE:
        // Returning false lets the activity apply its default back handling.
        result = false;
        break;
      case STATE_UPGRADE_DIALOG:
        // Simulates a press at (0, 0), which goes through the dialog's finger-down handling; this
        // has an effect only in run states 0, 3 and 4, but the key counts as handled either way.
        fingerDown(0, 0, game_display, game_state);
        result = true;
        break;
      case STATE_TOWER_BUTTON_ACTIVE:
        game_display.clearTowerButtons();
        state = STATE_NONE;
        result = true;
        break;
      case STATE_TOWER_SELECTED:
        game_display.clearActiveTower();
        state = STATE_NONE;
        result = true;
        break;
      default:
        // Covers STATE_UPGRADE_CANCEL.
        state = STATE_NONE;
        result = true;
        break;
    }
    return result;
  }
}
