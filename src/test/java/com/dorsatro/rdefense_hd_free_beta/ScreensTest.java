/*
 * Drives the app's menu screens the way a user would, by clicking buttons and pressing back. Each
 * test then checks which activity starts next and what was written to the "AndroidDefenseHD"
 * preferences. The static helpers are shared with SettingsBackupTest: start builds an activity
 * from an explicit Intent, click requires a handled click, and opened checks both the next
 * activity and that the screen finishes. Several tests then start a game through GameDriver to
 * confirm it plays the stored settings. The debug tests write a QuickSave slot that a later game
 * loads.
 */
package com.dorsatro.rdefense_hd_free_beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Title, level select, options, credits and debug slot, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("AndroidDefenseHD", 0);
  }

  static <T extends Activity> T start(Class<T> type) {
    // The activity gets an explicit Intent for its own class, so getIntent() is not null while
    // setup() runs it through create, start and resume.
    return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type))
        .setup().get();
  }

  static void click(Activity activity, int id) {
    // performClick returns true only if a click listener ran, so a view with no handler fails
    // here.
    assertTrue(activity.findViewById(id).performClick());
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The activity started next is of type next (none for null) and the screen closes. */
  static void opened(Activity activity, Class<?> next) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // Class names are compared, with null on both sides when nothing started, as for the exit
    // button.
    assertEquals(next == null ? null : next.getName(),
        intent == null ? null : intent.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  static void pressBack(Activity activity) {
    // Only ACTION_DOWN is sent; the screens tested here act on the key going down.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void titleButtonsOpenTheirScreens() {
    int[] buttons = {R.id.achievements, R.id.rewards, R.id.credits, R.id.new_game, R.id.exit_game};
    // The two arrays pair up by index; null marks the exit button, which starts no activity.
    Class<?>[] screens = {AchievementActivity.class, RewardActivity.class, CreditsActivity.class,
        LevelSelectActivity.class, null};
    for (int i = 0; i < buttons.length; i++) {
      // Each click finishes the title screen, so every button gets a freshly started one.
      TitleActivity title = start(TitleActivity.class);
      // With no quick-save flag stored, Resume stays disabled.
      assertFalse(title.findViewById(R.id.resume_saved_game).isEnabled());
      click(title, buttons[i]);
      opened(title, screens[i]);
    }
    // The stored flag alone is enough to enable Resume, which opens GameActivity.
    prefs().edit().putBoolean("AndroidDefenseQuickSaveValid", true).commit();
    TitleActivity title = start(TitleActivity.class);
    assertTrue(title.findViewById(R.id.resume_saved_game).isEnabled());
    click(title, R.id.resume_saved_game);
    opened(title, GameActivity.class);
  }

  @Test
  public void newGameOverSaveAsksFirst() {
    prefs().edit().putBoolean("AndroidDefenseQuickSaveValid", true)
        .putInt("ADRewardPoints", 1234).commit();
    TitleActivity title = start(TitleActivity.class);
    assertEquals("Reward Points Earned: 1,234", text(title, R.id.reward_msg));
    click(title, R.id.new_game);
    // With a valid quick save, New Game asks first instead of leaving at once.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(title.getString(R.string.save_exists_dialog_title),
        shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Runs the work the dialog click posted to the main looper before anything is checked.
    shadowOf(Looper.getMainLooper()).idle();
    // The negative button keeps the title open, starts nothing and leaves the save flag set.
    assertFalse(title.isFinishing());
    assertNull(shadowOf(title).getNextStartedActivity());
    assertTrue(prefs().getBoolean("AndroidDefenseQuickSaveValid", false));

    click(title, R.id.new_game);
    // The positive button clears the save flag and then opens level select.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(prefs().getBoolean("AndroidDefenseQuickSaveValid", true));
    opened(title, LevelSelectActivity.class);
  }

  @Test
  public void levelButtonsStepWithinZeroToTen() {
    prefs().edit().putInt("ADDifficultyLevel", 9).commit();
    LevelSelectActivity select = start(LevelSelectActivity.class);
    View up = select.findViewById(R.id.level_up);
    View down = select.findViewById(R.id.level_down);
    // The stored 9 plus one step is 10, the top of the range, which disables Up.
    click(select, R.id.level_up);
    assertEquals("10", text(select, R.id.level_number_text));
    assertFalse(up.isEnabled());
    // Ten steps down from 10 reach 0, and Down stays enabled until the last one.
    for (int i = 0; i < 10; i++) {
      assertTrue(down.isEnabled());
      click(select, R.id.level_down);
    }
    assertEquals("0", text(select, R.id.level_number_text));
    assertFalse(down.isEnabled());
    assertTrue(up.isEnabled());
  }

  @Test
  public void typedLevelIsClampedAndNonNumberKeepsTheLast() {
    LevelSelectActivity select = start(LevelSelectActivity.class);
    TextView level = (TextView) select.findViewById(R.id.level_number_text);
    level.setText("12");
    // A typed "12" is brought back into range on the next button press and lands on 10, not 11.
    click(select, R.id.level_down);
    assertEquals("10", level.getText().toString());
    assertFalse(select.findViewById(R.id.level_up).isEnabled());
    level.setText("-3");
    // "-3" followed by Up lands on 0, the bottom of the range.
    click(select, R.id.level_up);
    assertEquals("0", level.getText().toString());
    level.setText("4");
    click(select, R.id.level_up);
    // "4" stepped up gave 5; the non-number is then ignored, and Start shows and stores 5.
    level.setText("five");
    click(select, R.id.start_game);
    assertEquals("5", level.getText().toString());
    assertEquals(5, prefs().getInt("ADDifficultyLevel", -1));
  }

  @Test
  public void survivalHidesLevelControls() {
    // Map index 3 is shown as "Corner Run".
    prefs().edit().putInt("ADMapSelection", 3).commit();
    LevelSelectActivity select = start(LevelSelectActivity.class);
    assertEquals("Corner Run", text(select, R.id.map_text));
    int[] controls = {R.id.level_up, R.id.level_down, R.id.level_number_text};
    // Checking Survival replaces the level label and sets the three level controls to GONE, so
    // they take no space; unchecking brings them back.
    click(select, R.id.survival_check_box);
    assertEquals("Survival Mode", text(select, R.id.level_text));
    for (int id : controls) assertEquals(View.GONE, select.findViewById(id).getVisibility());
    click(select, R.id.survival_check_box);
    assertEquals("Level ", text(select, R.id.level_text));
    for (int id : controls) assertEquals(View.VISIBLE, select.findViewById(id).getVisibility());
  }

  @Test
  public void levelStartStoresChangesAndTheGamePlaysThem() {
    LevelSelectActivity select = start(LevelSelectActivity.class);
    // With no stored level the screen starts at 0, so three steps give 3.
    for (int i = 0; i < 3; i++) click(select, R.id.level_up);
    click(select, R.id.survival_check_box);
    // CheckBox01 turns sound on, and it is stored as the Enable Sound option.
    select.findViewById(R.id.CheckBox01).performClick();
    click(select, R.id.start_game);
    opened(select, GameActivity.class);
    assertEquals(3, prefs().getInt("ADDifficultyLevel", -1));
    assertTrue(prefs().getBoolean("AndroidDefenseSurvivalMode", false));
    assertTrue(prefs().getBoolean("ADOptions:Enable Sound", false));
    // A start that stores changes also counts one launch.
    assertEquals(1, prefs().getInt("ADTimesLaunched", 0));

    GameDriver game = GameDriver.start();
    assertEquals(3, game.state().getDifficultyLevel());
    // The game reads the survival flag and the sound option that level select stored.
    assertEquals(true, GameDriver.field(game.state(), "survival_mode"));
    assertEquals(true, GameDriver.field(game.view, "sound_enabled"));
    game.close();
  }

  @Test
  public void levelStartStoresOnlyRealChangesAndBackStoresNothing() {
    LevelSelectActivity select = start(LevelSelectActivity.class);
    // A start with nothing changed stores nothing, not even the launch count.
    click(select, R.id.start_game);
    opened(select, GameActivity.class);
    assertFalse(prefs().contains("ADTimesLaunched"));

    select = start(LevelSelectActivity.class);
    click(select, R.id.level_up);
    // Back throws away the level step.
    click(select, R.id.go_back);
    opened(select, TitleActivity.class);
    assertFalse(prefs().contains("ADDifficultyLevel"));

    // A stored 15 is out of range, so it shows as 10 and Start writes that 10.
    prefs().edit().putInt("ADDifficultyLevel", 15).commit();
    select = start(LevelSelectActivity.class);
    assertEquals("10", text(select, R.id.level_number_text));
    click(select, R.id.start_game);
    assertEquals(10, prefs().getInt("ADDifficultyLevel", -1));
  }

  static CheckBox optionBox(OptionsActivity options, int idx) {
    TableLayout table = (TableLayout) options.findViewById(R.id.options_table);
    // Column 1 of each options row holds its CheckBox, and column 0 holds the option's name.
    return (CheckBox) ((TableRow) table.getChildAt(idx)).getChildAt(1);
  }

  @Test
  public void optionsShowStoredValuesAndSaveStoresTheChanged() {
    prefs().edit().putBoolean("ADOptions:Enable Sound", true)
        .putBoolean("ADOptions:Prevent Screen From Locking", false).commit();
    OptionsActivity options = start(OptionsActivity.class);
    TableLayout table = (TableLayout) options.findViewById(R.id.options_table);
    assertEquals(6, table.getChildCount());
    for (int i = 0; i < 6; i++) {
      TextView name = (TextView) ((TableRow) table.getChildAt(i)).getChildAt(0);
      assertEquals(OptionsData.optionName(i), name.getText());
      // Every box is checked except row 3's, the one stored as false.
      assertEquals(i != 3, optionBox(options, i).isChecked());
    }
    optionBox(options, 0).performClick();
    optionBox(options, 5).performClick();
    // Save writes only the toggled options, so the untouched Fast Forward option stays absent; it
    // then returns to GameActivity.
    click(options, R.id.save_options);
    opened(options, GameActivity.class);
    assertFalse(prefs().getBoolean("ADOptions:Enable Sound", true));
    assertFalse(prefs().getBoolean("ADOptions:Show Battery Gauge", true));
    assertFalse(prefs().contains("ADOptions:Fast Forward Pause After Life Loss"));
  }

  @Test
  public void optionsBackButtonAndKeyStoreNothing() {
    // Pass 0 leaves with the go-back button and pass 1 with the back key; neither stores the
    // toggle.
    for (int i = 0; i < 2; i++) {
      OptionsActivity options = start(OptionsActivity.class);
      optionBox(options, 5).performClick();
      if (i == 0) click(options, R.id.go_back);
      else pressBack(options);
      opened(options, GameActivity.class);
      assertFalse(prefs().contains("ADOptions:Show Battery Gauge"));
    }
  }

  @Test
  public void screenWakeLockComesBackWithTheGameAndGameMenuOptionsTurnItOff() {
    GameDriver game = GameDriver.start();
    // A running game holds a screen wake lock; pausing and stopping release it, and resuming takes
    // it again.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    game.controller.pause().stop(); // the user leaves the app and returns
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    game.controller.restart().start().resume();
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    // The game menu's Options item opens OptionsActivity and finishes the game screen.
    shadowOf(game.activity).clickMenuItem(GameActivity.OPTIONS_ID);
    opened(game.activity, OptionsActivity.class);
    game.close();
    // Closing the game releases the lock as well.
    assertFalse(lock.isHeld());

    OptionsActivity options = start(OptionsActivity.class);
    // Row 3 is unchecked and saved, so the next game takes no new lock and the latest one is still
    // the old, released lock.
    optionBox(options, 3).performClick();
    click(options, R.id.save_options);
    game = GameDriver.start();
    assertSame(lock, ShadowPowerManager.getLatestWakeLock());
    game.close();
  }

  @Test
  public void creditsShowTextsAndReturnToTitle() {
    CreditsActivity credits = start(CreditsActivity.class);
    assertEquals("Credits", text(credits, R.id.credits_title));
    assertEquals("Sound Credits", text(credits, R.id.sound_credits_top));
    assertTrue(text(credits, R.id.sound_credits_html).contains("placeholders"));
    assertEquals("No third-party sounds are used.", text(credits, R.id.sound_credits_list));
    click(credits, R.id.go_back);
    opened(credits, TitleActivity.class);
    credits = start(CreditsActivity.class);
    // The back key returns to the title the same way the button does.
    pressBack(credits);
    opened(credits, TitleActivity.class);
  }

  @Test
  public void debugSlotStartLoadsThatSlotsSave() {
    // Slot 3 is stored before QuickSave.init, and the game saved below at difficulty 7 is the one
    // loaded from slot 3 later.
    prefs().edit().putInt("ADDebugSaveSlot", 3).commit();
    DebugActivity debug = start(DebugActivity.class);
    RewardData.init();
    GameState saved = new GameState(7, 0, false);
    saved.initGame(2);
    saved.resumeGame();
    QuickSave.init(debug, prefs());
    assertTrue(QuickSave.saveState(saved, true));
    // Back to slot 0, so the debug screen opens at the bottom of its range.
    prefs().edit().putInt("ADDebugSaveSlot", 0).commit();

    debug = start(DebugActivity.class);
    assertEquals("Set/Load Debug Save Slot", text(debug, R.id.level_title));
    View up = debug.findViewById(R.id.level_up);
    View down = debug.findViewById(R.id.level_down);
    // Slots run from 0 to 4: Down is off at 0 and Up turns off after four steps.
    assertFalse(down.isEnabled());
    for (int i = 0; i < 4; i++) click(debug, R.id.level_up);
    assertEquals(" Save Slot 4 ", text(debug, R.id.level_text));
    assertFalse(up.isEnabled());
    assertTrue(down.isEnabled());
    // Down once goes back to slot 3, the slot saved above.
    click(debug, R.id.level_down);
    click(debug, R.id.start_game);
    opened(debug, GameActivity.class);
    assertEquals(3, prefs().getInt("ADDebugSaveSlot", -1));
    // Start stores the slot and sets ADDebugSaveFlag; the game started next loads that slot.
    assertTrue(prefs().getBoolean("ADDebugSaveFlag", false));

    GameDriver game = GameDriver.start();
    assertEquals(7, game.state().getDifficultyLevel());
    // The game has slot 3's difficulty 7 and has cleared the flag again.
    assertFalse(prefs().getBoolean("ADDebugSaveFlag", true));
    game.close();
  }

  @Test
  public void debugBackKeepsTheSlotWithoutTheFlag() {
    DebugActivity debug = start(DebugActivity.class);
    click(debug, R.id.level_up);
    click(debug, R.id.level_up);
    // Back still stores the chosen slot 2 but sets no flag, so no game loads it.
    click(debug, R.id.go_back);
    opened(debug, TitleActivity.class);
    assertEquals(2, prefs().getInt("ADDebugSaveSlot", -1));
    assertFalse(prefs().contains("ADDebugSaveFlag"));
  }
}
