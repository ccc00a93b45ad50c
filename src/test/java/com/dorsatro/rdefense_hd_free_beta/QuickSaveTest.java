/*
 * Checks quick save and quick load end to end. Stopping GameActivity or choosing Save and Quit
 * writes android_defense_qsave.bin in the app's files directory and sets FLAG in preferences.
 * TitleActivity enables its resume button while FLAG is set, and a new GameActivity loads the file
 * at start. A load that fails clears FLAG, posts messages and leaves a fresh game at the welcome
 * overlay. A save that fails keeps the activity and game running. Debug saves go to a numbered
 * slot file, which ADDebugSaveFlag loads once.
 */
package com.dorsatro.rdefense_hd_free_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Button;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A game left by Save and Quit and resumed from the title screen; load errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickSaveTest {
  /**
   * The preference set while a quick save is there to resume.
   */
  private static final String FLAG = "AndroidDefenseQuickSaveValid";

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("AndroidDefenseHD", 0);
  }

  private static File file(String name) {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
  }

  /** What a player sees of the game: towers, enemies, money, health, score, wave. */
  private static String snapshot(GameState s) {
    // Fields are read directly and the items are sorted, so the snapshot doesn't depend on list
    // order.
    List<String> items = new ArrayList<>();
    for (GridObject o = s.getSortedList(); o != null; o = o.next_y) {
      if (o instanceof GameTower) {
        GameTower t = (GameTower) o;
        items.add("T" + t.type + "@" + t.gridx + "," + t.gridy + " d" + t.direction
            + " r" + t.reload);
      } else {
        Enemy e = (Enemy) o;
        items.add("E" + e.type + "@" + e.x + "," + e.y + " h" + e.health + "/" + e.max_health
            + " s" + e.slow_counter);
      }
    }
    for (Bullet b = s.getBulletList(); b != null; b = b.next) {
      items.add("B" + b.type + "@" + b.x + "," + b.y
          + " ->" + (b.target == null ? -1 : b.target.x));
    }
    Collections.sort(items);
    // The header comes first, which lets a check test startsWith on the run state.
    return "run" + s.getRunState() + " $" + s.getMoney() + " hp" + s.getHealth() + " score"
        + s.getScore() + " wave" + s.getLevelData().getLevelNum() + " step" + s.getStateIndex()
        + " " + items;
  }

  private static List<String> messages(GameState s) {
    List<String> list = new ArrayList<>();
    for (GameEvent ev = s.getGameEventList(0); ev != null; ev = ev.next) {
      list.add(ev.str);
    }
    return list;
  }

  private static int towers(GameState s) {
    int count = 0;
    for (GameTower t = s.getTowerList(); t != null; t = t.next) {
      count++;
    }
    return count;
  }

  @Test
  public void savedAndQuitGameResumesFromTitleWhereItWasLeft() {
    GameDriver game = GameDriver.start();
    game.tap(400, 240);
    game.placeTower(TowerData.GUN, 3, 2);
    game.placeTower(TowerData.ICE, 4, 4);
    GameState playing = game.state();
    String midWave = ".*\\[B.*, E.*, T.*"; // a shot in flight, enemies, towers
    // Takes at least 250 steps, then stops once the sorted items show a bullet, an enemy and a
    // tower, in the order B, E, T.
    for (int i = 0; i < 3000 && (i < 250 || !snapshot(playing).matches(midWave)); i++) {
      playing.nextState();
    }
    game.tap(70, 410); // pause button
    String left = snapshot(playing);
    assertTrue(left, left.startsWith("run3 ") && left.matches(midWave));
    shadowOf(game.activity).clickMenuItem(GameActivity.SAVE_AND_QUIT_ID);
    // Finishing shows the save succeeded.
    assertTrue(game.activity.isFinishing());
    game.close();

    TitleActivity title = Robolectric.setupActivity(TitleActivity.class);
    Button resume = title.findViewById(R.id.resume_saved_game);
    assertTrue(resume.isEnabled());
    resume.performClick();
    // The click only records the started intent, so the test starts the game activity itself next.
    assertEquals(GameActivity.class.getName(),
        shadowOf(title).getNextStartedActivity().getComponent().getClassName());
    GameDriver resumed = GameDriver.start();
    // The loaded game matches the one saved, down to the paused state and the step index.
    assertEquals(left, snapshot(resumed.state()));
    assertEquals("Quick Load Success", messages(resumed.state()).get(0));

    int step = resumed.state().getStateIndex();
    resumed.tap(70, 410); // play on
    resumed.steps(20);
    assertTrue(resumed.state().getStateIndex() >= step + 20);
    String moved = snapshot(resumed.state());
    // The greedy pattern strips everything up to the list's bracket, so only the objects are
    // compared; they must have moved.
    assertNotEquals(left.replaceAll("^.*\\[", ""), moved.replaceAll("^.*\\[", ""));
    resumed.close();
  }

  @Test
  public void saveCorruptedAfterHeaderEndsInNewGameAndFailedSaveKeepsGame() throws Exception {
    GameDriver game = GameDriver.start();
    game.tap(400, 240);
    game.placeTower(TowerData.GUN, 3, 2);
    game.close(); // stopping saves
    assertTrue(prefs().getBoolean(FLAG, false));
    File save = file("android_defense_qsave.bin");
    byte[] bytes = Files.readAllBytes(save.toPath());
    byte[] header = {0x41, 0x44, 0x45, 0x46, 0, 0, 0, 1}; // eyecatcher, version
    int at = 0;
    // Finds where the header bytes begin in the file, so the byte right after them can be
    // overwritten.
    while (!Arrays.equals(header, Arrays.copyOfRange(bytes, at, at + 8))) {
      at++;
    }
    bytes[at + 8] = 0x7f; // the map id that follows: out of range
    Files.write(save.toPath(), bytes);

    GameDriver again = GameDriver.start();
    assertTrue(messages(again.state()).contains("Quick Load Failed: data corrupted (sorry)"));
    assertTrue(messages(again.state()).contains("Quick Load Failed"));
    // A failed load clears the flag and starts a new game at the welcome overlay.
    assertFalse(prefs().getBoolean(FLAG, true));
    assertEquals(5, again.state().getRunState());
    assertEquals(0, towers(again.state()));
    assertEquals(C.STARTING_MONEY, again.state().getMoney());

    again.tap(400, 240);
    // A directory now stands at the save path, so opening the file for writing fails.
    assertTrue(save.delete() && save.mkdir()); // the save file can't be written now
    shadowOf(again.activity).clickMenuItem(GameActivity.SAVE_AND_QUIT_ID);
    // The failed save leaves the activity open, the game running and the flag cleared.
    assertFalse(again.activity.isFinishing());
    assertTrue(messages(again.state()).contains("Quick Save Failed (sorry)"));
    assertTrue(messages(again.state()).contains("State Save: Could not open file"));
    assertEquals(0, again.state().getRunState());
    assertFalse(prefs().getBoolean(FLAG, true));
    again.close();
  }

  @Test
  public void missingSaveClearsFlagAndBadEyecatcherIsReported() throws Exception {
    Activity title = Robolectric.setupActivity(TitleActivity.class); // QuickSave.init
    prefs().edit().putBoolean(FLAG, true).commit();
    // Calls the load directly on a new state; the title activity set up above has run
    // QuickSave.init.
    GameState state = new GameState(0, 0, false);
    state.initGame(0);
    assertFalse(QuickSave.tryQuickLoad(state));
    assertTrue(messages(state).contains("Quick Load Failed: could not open file"));
    assertFalse(prefs().getBoolean(FLAG, true));
    assertEquals(5, state.getRunState());

    try (ObjectOutputStream out =
        new ObjectOutputStream(title.openFileOutput("android_defense_qsave.bin", 0))) {
      // A wrong first int, followed by a 1.
      out.writeInt(0x12345678);
      out.writeInt(1);
    }
    prefs().edit().putBoolean(FLAG, true).commit();
    state = new GameState(0, 0, false);
    state.initGame(0);
    assertFalse(QuickSave.tryQuickLoad(state));
    // The eyecatcher failure is the first message posted.
    assertEquals("Quick Load Failed: bad eyecatcher", messages(state).get(0));
    assertEquals(5, state.getRunState());
  }

  @Test
  public void debugSaveWritesItsSlotAndDebugFlagLoadsItOnce() {
    prefs().edit().putInt("ADDebugSaveSlot", 3).commit();
    GameDriver game = GameDriver.start();
    game.tap(400, 240);
    game.placeTower(TowerData.GUN, 3, 2);
    shadowOf(game.activity).clickMenuItem(GameActivity.DEBUG_SAVE_ID);
    // A debug save writes only its slot file and leaves the quick save flag unset.
    assertTrue(file("android_defense_dbg_3.bin").isFile());
    assertFalse(prefs().getBoolean(FLAG, false));
    game.placeTower(TowerData.GUN, 5, 2);
    game.close(); // quick save with two towers
    assertTrue(prefs().getBoolean(FLAG, false));

    prefs().edit().putBoolean("ADDebugSaveFlag", true).commit();
    GameDriver debug = GameDriver.start();
    // With the debug flag set, start loads the one-tower debug save, not the two-tower quick save,
    // and the flag is cleared.
    assertEquals(1, towers(debug.state()));
    assertEquals(0, debug.state().getRunState());
    assertFalse(prefs().getBoolean("ADDebugSaveFlag", true));
    debug.close();
  }

  @Test
  public void gameEndedAfterASaveIsNotOfferedForResume() {
    GameDriver game = GameDriver.start();
    game.tap(400, 240);
    game.placeTower(TowerData.GUN, 3, 2);
    game.close();
    game = GameDriver.start();
    // Steps in chunks of 250, up to 40 chunks, until the game is lost.
    for (int i = 0; i < 40 && game.state().getRunState() != 1; i++) {
      game.steps(250);
    }
    assertEquals(1, game.state().getRunState());
    game.close();

    TitleActivity title = Robolectric.setupActivity(TitleActivity.class);
    // A game that ended after its save is not offered: resume is disabled and the flag is cleared.
    assertFalse(((Button) title.findViewById(R.id.resume_saved_game)).isEnabled());
    assertFalse(prefs().getBoolean(FLAG, false));
  }
}
