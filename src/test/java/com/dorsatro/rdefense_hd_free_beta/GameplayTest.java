/*
 * Plays the game through GameDriver and reads GameState, Display and UpgradeDialog, partly through
 * private fields. The run states used are 5 for the welcome overlay, 0 playing, 3 paused, 4
 * fast-forward, 1 lost and 2 won. Tests that need exact outcomes call quiet, which stops the
 * background monitor and fixes FastRandom's seed. From then on the game advances only when the
 * test calls nextState or draws a frame. The driver in d is closed after every test.
 */
package com.dorsatro.rdefense_hd_free_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The game played on the game view: start, towers, kills, dialog, buttons, the end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameplayTest {
  private GameDriver d;

  @After
  public void close() {
    if (d != null) {
      d.close();
    }
  }

  private GameState g() {
    return d.state();
  }

  /**
   * Follows the next links to the final event of a list, or returns null for an empty list;
   * comparing it before and after an action shows whether a message was added.
   */
  private static GameEvent last(GameEvent e) {
    while (e != null && e.next != null) {
      e = e.next;
    }
    return e;
  }

  /** Starts the game screen and taps the welcome overlay away. */
  private void play() {
    d = GameDriver.start();
    assertEquals(5, g().getRunState());
    d.tap(400, 240);
    assertEquals(0, g().getRunState());
  }

  private static void seed(int seed) throws Exception {
    // Null is passed as the target because seed is a static field.
    Field field = FastRandom.class.getDeclaredField("seed");
    field.setAccessible(true);
    field.setInt(null, seed);
  }

  /** No monitor steps from here on, and a fixed FastRandom: the game moves only when told to. */
  private void quiet(int seed) throws Exception {
    // The thread is read before stopUpdating, so join waits for exactly that thread to end and
    // none of its steps can run between the test's own calls.
    Thread monitor = (Thread) GameDriver.field(d.view, "monitor_thread");
    Method stop = d.view.getClass().getDeclaredMethod("stopUpdating");
    stop.setAccessible(true);
    stop.invoke(d.view);
    monitor.join();
    d.frame(); // takes up the permits it left
    seed(seed);
  }

  private List<Enemy> enemies() {
    List<Enemy> list = new ArrayList<>();
    for (GridObject o = g().getSortedList(); o != null; o = o.next_y) {
      // Class type 1 is a tower and is skipped; the rest are enemies, kept only while their death
      // frame is still -1.
      if (o.getClassType() != 1 && ((Enemy) o).getDeathFrame() == -1) {
        list.add((Enemy) o);
      }
    }
    return list;
  }

  /** A drop on the cell that is refused: a new message, money and the cell unchanged. */
  private void assertRefused(int type, int gridx, int gridy) {
    // Records the last message, the tower on the cell and the money, so a refused drag can be told
    // apart from one that did nothing.
    GameEvent message = last(g().getGameEventList(0));
    GameTower before = g().findTowerAt(gridx, gridy);
    int money = g().getMoney();
    d.placeTower(type, gridx, gridy);
    assertNotSame(message, last(g().getGameEventList(0)));
    assertEquals(money, g().getMoney());
    assertEquals(before, g().findTowerAt(gridx, gridy));
    // The direct check with false must refuse the cell as well, agreeing with the drag.
    assertFalse(g().checkTowerPlacement(gridx, gridy, type, false));
  }

  private void openDialog(int gridx, int gridy) {
    d.tap(d.screenX(gridx), d.screenY(gridy));
    // A non-null tower field in the dialog means it is open on that tower.
    assertNotNull(GameDriver.field(dialog(), "tower"));
    d.steps(10); // the box grows for 8 steps before its buttons are drawn and armed
  }

  private UpgradeDialog dialog() {
    return (UpgradeDialog) GameDriver.field(d.display(), "upgrade_dialog");
  }

  /** Button 0 (sell) top left, 1 top right, 2 bottom left, 3 bottom right. */
  private void tapButton(int index) {
    Rect b = dialog().bounds;
    // index % 2 picks the column at 1/4 or 3/4 of the width, and index / 2 picks the row; index 3,
    // for example, taps at 3/4 width and 3/4 height.
    d.tap(b.left + b.width() * (1 + 2 * (index % 2)) / 4, b.top + b.height() * (1 + 2 * (index / 2)) / 4);
  }

  private void assertNewGameAtWelcome() {
    // After New Game, everything is back to the start: the welcome overlay, starting money and
    // health, score 0, wave 1, no towers or objects, and the dialog closed.
    shadowOf(d.activity).clickMenuItem(GameActivity.NEW_GAME_ID);
    d.frame();
    assertEquals(5, g().getRunState());
    assertEquals(C.STARTING_MONEY, g().getMoney());
    assertEquals(C.STARTING_HEALTH, g().getHealth());
    assertEquals(0, g().getScore());
    assertEquals(1, g().getLevelData().getLevelNum());
    assertNull(g().getTowerList());
    assertNull(g().getSortedList());
    assertNull(GameDriver.field(dialog(), "tower"));
  }

  @Test
  public void tapStartsPlayAndDraggedTowersArePaidOrRefused() {
    d = GameDriver.start();
    d.steps(20);
    assertEquals(5, g().getRunState());
    // Twenty steps at the welcome overlay leave the step index at 0, so nothing advances before
    // the tap.
    assertEquals(0, g().getStateIndex());
    d.tap(400, 240);
    assertEquals(0, g().getRunState());

    d.placeTower(TowerData.GUN, 3, 3);
    assertEquals(TowerData.GUN, g().findTowerAt(3, 3).getType());
    assertEquals(C.STARTING_MONEY - TowerData.cost(TowerData.GUN), g().getMoney());
    d.placeTower(TowerData.ROCKET, 5, 2);
    assertEquals(TowerData.ROCKET, g().findTowerAt(5, 2).getType());
    assertEquals(5, g().getMoney());

    assertRefused(TowerData.GUN, 4, 0); // wall
    assertRefused(TowerData.GUN, 0, 4); // start column
    assertRefused(TowerData.GUN, 3, 3); // a tower stands there
    assertEquals(TowerData.GUN, g().findTowerAt(3, 3).getType());
    assertFalse(g().checkTowerPlacement(19, 5, TowerData.GUN, false)); // exit
    GameEvent message = last(g().getGameEventList(0));
    // A direct call is also refused for lack of money: a new message is added, the cell stays
    // empty and the money is unchanged.
    g().tryPlaceTower(TowerData.ICE, 7, 4); // $10 with $5
    assertNotSame(message, last(g().getGameEventList(0)));
    assertNull(g().findTowerAt(7, 4));
    assertEquals(5, g().getMoney());
  }

  @Test
  public void gunsKillEnemiesForMoneyAndScoreAndTheWaveAdvances() throws Exception {
    // The reward level is stored before the game starts, so the start reads it into the kill
    // bonus.
    ScreensTest.prefs().edit().putInt("ADReward:" + RewardData.KILL_BONUS, 2).commit(); // +10%
    play();
    seed(31); // spawn rows: fixed, since the towers stand before the first spawn (step 90)
    int[][] cells = {{2, 1}, {2, 3}, {2, 5}, {4, 2}, {4, 4}};
    for (int[] c : cells) {
      d.placeTower(TowerData.GUN, c[0], c[1]);
    }
    assertEquals(0, g().getMoney());
    int bonus = g().getEnemyKillBonus();
    assertTrue(bonus >= 10);
    // An identity set counts each kill event once, although list 1 is walked again on every step.
    Set<GameEvent> kills = Collections.newSetFromMap(new IdentityHashMap<>());
    boolean saved = false;
    // Runs until wave 2 begins or 4000 steps have passed, drawing every tenth step.
    for (int i = 0; i < 4000 && g().getLevelData().getLevelNum() == 1; i++) {
      g().nextState();
      if (i % 10 == 0) {
        d.frame();
      }
      for (GameEvent e = g().getGameEventList(1); e != null; e = e.next) {
        if (kills.add(e)) {
          assertEquals(0, e.var[1]); // wave 1: soldiers
        }
      }
      // Saves one screenshot once a kill has happened, a bullet is in flight and more than one
      // enemy is alive.
      if (!saved && !kills.isEmpty() && g().getBulletList() != null && enemies().size() > 1) {
        d.frame();
        d.save("target/game_in_play.png");
        saved = true;
      }
    }
    assertEquals(2, g().getLevelData().getLevelNum());
    assertTrue(saved);
    int n = kills.size();
    assertTrue(n > 0);
    assertEquals(bonus, g().getEnemyKillBonus());
    // Each kill scores value * 10 scaled by (100 + bonus) / 100 in integer division; a value of 5
    // with bonus 10 gives 50 * 110 / 100 = 55.
    assertEquals(n * (EnemyData.value(0) * 10 * (100 + bonus) / 100), g().getScore());
    // The towers spent all the money, so the balance is only kill rewards.
    assertEquals(n * EnemyData.value(0), g().getMoney()); // the "$" that floats up from each kill
    // the HUD's "Score:" line, white text at the top left
    d.frame();
    // Counts pure white pixels in the strip x 0 to 199, from half a cell down to one cell.
    int white = 0;
    for (int x = 0; x < 200; x++) {
      for (int y = C.GRID_PIXEL_SIZE / 2; y < C.GRID_PIXEL_SIZE; y++) {
        white += d.bitmap.getPixel(x, y) == 0xffffffff ? 1 : 0;
      }
    }
    assertTrue("white HUD pixels " + white, white > 50);
  }

  @Test
  public void tappedTowerOpensDialogThatUpgradesAndSells() {
    play();
    d.placeTower(TowerData.GUN, 8, 3);
    d.placeTower(TowerData.ICE, 9, 5);
    assertEquals(10, g().getMoney());
    GameTower gun = g().findTowerAt(8, 3);

    openDialog(8, 3);
    tapButton(1); // Heavy Gun for $15: dimmed with $10, the tap does nothing
    assertEquals(TowerData.GUN, gun.getType());
    assertEquals(10, g().getMoney());
    assertNotNull(GameDriver.field(dialog(), "tower"));
    d.tap(20, 240); // outside the dialog: closed
    assertNull(GameDriver.field(dialog(), "tower"));

    openDialog(9, 5);
    tapButton(0);
    assertNull(g().findTowerAt(9, 5));
    assertEquals(10 + TowerData.sellValue(TowerData.ICE), g().getMoney());
    // The sold cell is free for a new tower again.
    assertTrue(g().checkTowerPlacement(9, 5, TowerData.GUN, false));

    int money = g().getMoney();
    openDialog(8, 3);
    tapButton(1);
    // Upgrade choice 0 of the gun is the one bought through dialog button 1.
    int heavy = TowerData.upgradeType(TowerData.GUN, 0);
    assertEquals(heavy, gun.getType());
    assertEquals(money - TowerData.cost(heavy), g().getMoney());
    // Buying an upgrade also closes the dialog.
    assertNull(GameDriver.field(dialog(), "tower"));

    money = g().getMoney();
    openDialog(8, 3);
    tapButton(0);
    // The upgraded gun was the only tower left, so selling it empties the list.
    assertNull(g().getTowerList());
    assertEquals(money + TowerData.sellValue(heavy), g().getMoney());
    d.placeTower(TowerData.GUN, 8, 3);
    assertEquals(TowerData.GUN, g().findTowerAt(8, 3).getType());
  }

  @Test
  public void pauseAndFastForwardButtonsAndFastForwardStopsWhenWaveIsCleared() throws Exception {
    play();
    quiet(12345);
    // Both buttons sit one cell above the bottom edge: pause at one cell across, fast-forward at
    // two and a half.
    int y = C.PIXEL_HEIGHT - C.GRID_PIXEL_SIZE;
    int pause = C.GRID_PIXEL_SIZE;
    int fast = C.GRID_PIXEL_SIZE * 5 / 2;
    d.tap(pause, y);
    assertEquals(3, g().getRunState());
    int index = g().getStateIndex();
    d.steps(20);
    // nextState itself does nothing while paused, since the step index stays put over 20 direct
    // steps.
    assertEquals(index, g().getStateIndex());
    d.tap(fast, y); // no fast-forward while paused
    assertEquals(3, g().getRunState());
    d.tap(pause, y);
    assertEquals(0, g().getRunState());
    d.tap(fast, y);
    assertEquals(4, g().getRunState());
    index = g().getStateIndex();
    d.frame();
    // With the monitor stopped, a single frame in fast-forward advances the game by two steps.
    assertEquals(index + 2, g().getStateIndex());
    d.tap(pause, y);
    assertEquals(3, g().getRunState());
    d.tap(pause, y);
    assertEquals(0, g().getRunState());

    for (int row = 2; row <= 10; row += 2) {
      // Five guns down column 3, placed directly rather than dragged.
      g().tryPlaceTower(TowerData.GUN, 3, row);
    }
    d.tap(fast, y);
    assertEquals(4, g().getRunState());
    // Fast-forward ends by itself; the loop stops as soon as the run state leaves 4.
    for (int i = 0; i < 4000 && g().getRunState() == 4; i++) {
      g().nextState();
    }
    assertEquals(0, g().getRunState());
    assertEquals(1, g().getLevelData().getLevelNum());
    assertEquals(C.STARTING_HEALTH, g().getHealth()); // option 1, not option 2
    assertTrue(enemies().isEmpty());
    // After the wave is cleared at normal speed, 200 more steps start wave 2.
    d.steps(200);
    assertEquals(2, g().getLevelData().getLevelNum());
  }

  @Test
  public void newGameWhileRunningAndAfterGameLostWithoutTowers() {
    play();
    d.placeTower(TowerData.GUN, 3, 3);
    // Opens the dialog so that New Game can be shown to close it.
    d.tap(d.screenX(3), d.screenY(3));
    assertNotNull(GameDriver.field(dialog(), "tower"));
    assertNewGameAtWelcome();

    d.tap(400, 240);
    // Fast-forward with no towers, so enemies walk through until the game is lost.
    d.tap(C.GRID_PIXEL_SIZE * 5 / 2, C.PIXEL_HEIGHT - C.GRID_PIXEL_SIZE);
    assertEquals(4, g().getRunState());
    boolean lifeLost = false;
    for (int i = 0; i < 20000 && g().getRunState() != 1; i++) {
      g().nextState();
      if (i % 30 == 0) {
        d.frame();
      }
      if (!lifeLost && g().getHealth() < C.STARTING_HEALTH) {
        lifeLost = true;
        assertEquals(0, g().getRunState()); // option 2: fast-forward ends with the first life lost
      }
    }
    assertEquals(1, g().getRunState());
    assertEquals(0, g().getHealth());
    // The game is lost during wave 3.
    assertEquals(3, g().getLevelData().getLevelNum());
    GameEvent score = last(g().getGameEventList(7));
    // var[3] equals the score in the won game; here it and var[4] are 0, since no tower ever
    // stood.
    assertEquals(0, score.var[3]);
    assertEquals(0, score.var[4]);
    d.frame();
    assertNewGameAtWelcome();
  }

  @Test
  public void gameWonAtDifficultyZeroWithGunTowers() throws Exception {
    play();
    quiet(4242);
    // A serpentine plan: column 6 from row 9 up to 1, column 10 from 2 down to 10, and column 14
    // from 9 up to 1. Each column leaves a single gap at an alternate end.
    List<int[]> plan = new ArrayList<>();
    for (int row = 9; row >= 1; row--) {
      plan.add(new int[] {6, row});
    }
    for (int row = 2; row <= 10; row++) {
      plan.add(new int[] {10, row});
    }
    for (int row = 9; row >= 1; row--) {
      plan.add(new int[] {14, row});
    }
    d.drag(400, 440, 400, 40); // scroll down to see rows 6..10
    // The first planned tower is placed by dragging, so the loop starts at plan index 1.
    d.placeTower(TowerData.GUN, 6, 9);
    int next = 1;
    boolean blockTried = false;
    for (int i = 0; i < 20000 && g().getRunState() == 0; i++) {
      g().nextState();
      // next == 9 means column 6 has towers from row 9 to row 1.
      if (next == 9 && !blockTried && g().getMoney() >= TowerData.cost(TowerData.GUN)) {
        // column 6 is closed but for row 10: a tower there would cut every path
        d.frame();
        assertRefused(TowerData.GUN, 6, 10);
        assertEquals("That would block the enemies' path", last(g().getGameEventList(0)).str);
        blockTried = true;
      }
      // Places as many planned towers as the money allows on each step, in plan order.
      while (next < plan.size() && g().getMoney() >= TowerData.cost(TowerData.GUN)) {
        int[] c = plan.get(next);
        if (!g().checkTowerPlacement(c[0], c[1], TowerData.GUN, false)) {
          break; // an enemy in the way: later
        }
        g().tryPlaceTower(TowerData.GUN, c[0], c[1]);
        assertNotNull(g().findTowerAt(c[0], c[1]));
        next++;
      }
      // Once every tower stands, the dialog is opened again on the tower at (10, 10) whenever it
      // is closed.
      if (next == plan.size() && GameDriver.field(dialog(), "tower") == null) {
        d.frame();
        d.tap(d.screenX(10), d.screenY(10)); // the game is won under this tower's dialog
      }
      // After that, money goes to turning each plain gun into the heavy gun.
      for (GameTower t = g().getTowerList(); next == plan.size() && t != null; t = t.next) {
        int heavy = TowerData.upgradeType(TowerData.GUN, 0);
        if (t.getType() == TowerData.GUN && g().getMoney() >= TowerData.cost(heavy)) {
          g().upgradeTower(t, heavy);
        }
      }
      if (i % 30 == 0) {
        d.frame();
      }
    }
    assertTrue(blockTried);
    assertEquals(2, g().getRunState());
    // Winning leaves the wave number at WAVE_COUNT.
    assertEquals(GameState.WAVE_COUNT, g().getLevelData().getLevelNum());
    assertTrue(g().getHealth() > 0);
    GameEvent score = last(g().getGameEventList(7));
    assertEquals(g().getScore(), score.var[3]);
    assertTrue(score.var[4] > 0);
    // var[7] of the final score event carries the money left.
    assertEquals(g().getMoney(), score.var[7]);
    d.frame();
    d.save("target/game_won.png");
    assertNewGameAtWelcome();
    d.tap(400, 240);
    // After a new game and the start tap, no tower is marked active.
    assertEquals(-1, d.display().getActiveTowerID()); // no range circle, buttons not slid down
  }

  @Test
  public void batteryBroadcastDrawsTheGaugeTopRightUnlessOptionFiveIsOff() {
    d = GameDriver.start();
    // A battery broadcast at level 50 of 100; idling the main looper delivers it before the frame
    // is drawn.
    d.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra("level", 50).putExtra("scale", 100));
    shadowOf(Looper.getMainLooper()).idle();
    d.frame();
    Rect fill = (Rect) GameDriver.field(GameDriver.field(d.display(), "battery_level"), "inner");
    assertTrue(fill.width() > 0);
    // The gauge's fill lies to the right of three quarters of the width and above the first cell
    // row.
    assertTrue(fill.left > C.PIXEL_WIDTH * 3 / 4 && fill.bottom < C.GRID_PIXEL_SIZE);
    int shown = d.bitmap.getPixel(fill.centerX(), fill.centerY());
    // Turning the option off in preferences must change that pixel on the next frame.
    OptionsData.setOptionValue(OptionsData.SHOW_BATTERY_GAUGE, false, SDBackup.editPrefs());
    d.frame();
    assertNotEquals(shown, d.bitmap.getPixel(fill.centerX(), fill.centerY()));
  }

  @Test
  public void airUnitsFlyStraightOverTowersAndOnlyAirCapableTowersHitThem() throws Exception {
    play();
    quiet(777);
    g().getLevelData().level_num = 5; // straight to the helicopters' wave
    // Steps until the first enemy of the wave has spawned.
    while (enemies().isEmpty()) {
      g().nextState();
    }
    Enemy first = enemies().get(0);
    assertTrue(EnemyData.isAir(first.getType()));
    // The grid row of the air unit, taken from its pixel y.
    int row = first.calcPixelY() / C.GRID_PIXEL_SIZE;
    g().tryPlaceTower(TowerData.ROCKET, 3, row); // in its way: ground units walk around
    g().tryPlaceTower(TowerData.GUN, 10, row);
    assertNotNull(g().findTowerAt(10, row));
    Map<Enemy, Integer> ys = new IdentityHashMap<>();
    boolean pastRocket = false;
    for (int i = 0; i < 900; i++) {
      g().nextState();
      // Only plain BULLET shots may be in flight at any time.
      for (Bullet b = g().getBulletList(); b != null; b = b.next) {
        assertEquals(BulletData.BULLET, b.type);
      }
      for (Enemy en : enemies()) {
        // The first y seen for each enemy is stored; every later step must match it, so air units
        // never leave their row.
        Integer y = ys.putIfAbsent(en, en.calcPixelY());
        assertEquals(y == null ? en.calcPixelY() : y, en.calcPixelY());
        if (en == first && !pastRocket && en.calcPixelX() >= 6 * C.GRID_PIXEL_SIZE) {
          pastRocket = true; // out of the rocket tower's range, not yet in the gun's
          assertEquals(en.getMaxHealth(), en.getHealth());
        }
      }
      if (i % 30 == 0) {
        d.frame();
      }
    }
    assertTrue(pastRocket);
    // The gun tower must have hurt or killed the first air unit.
    assertTrue(first.getDeathFrame() != -1 || first.getHealth() < first.getMaxHealth());
  }

  @Test
  public void iceBulletsSlowGroundUnitsToHalfSpeed() throws Exception {
    play();
    quiet(99);
    // Three ice towers in column 2, at rows 2, 5 and 8.
    for (int row = 2; row <= 8; row += 3) {
      g().tryPlaceTower(TowerData.ICE, 2, row);
    }
    int speed = EnemyData.speed(0);
    int slowedSteps = 0;
    for (int i = 0; i < 600; i++) {
      // Position and slow counter are taken before the step and keyed by identity.
      Map<Enemy, int[]> at = new IdentityHashMap<>();
      for (Enemy en : enemies()) {
        at.put(en, new int[] {en.x, en.y, en.getSlowCounter()});
      }
      g().nextState();
      for (Enemy en : enemies()) {
        int[] p = at.get(en);
        if (p != null && p[2] > 0) {
          slowedSteps++;
          // While slowed, the Manhattan distance moved in one step may be at most half the speed
          // plus one; speed 4, for instance, allows 3.
          assertTrue(Math.abs(en.x - p[0]) + Math.abs(en.y - p[1]) <= speed / 2 + 1);
        }
      }
    }
    assertTrue("slowed steps " + slowedSteps, slowedSteps > 20);
  }
}
