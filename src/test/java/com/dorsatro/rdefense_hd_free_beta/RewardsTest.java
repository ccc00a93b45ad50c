/*
 * Checks the reward-points economy end to end under Robolectric. Points live in the
 * "AndroidDefenseHD" preferences under "ADRewardPoints". They are spent with RewardActivity
 * buttons, read by games run through GameDriver, and added to by GameState when a game ends. Each
 * test writes the starting points before opening a screen or game, so that activity sees the
 * stored value when it is set up. The static helpers read that preference, a view's text, a
 * reward's button and the text of a reward's table row.
 */
package com.dorsatro.rdefense_hd_free_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;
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

/** Reward points bought on the Rewards screen, and earned by finishing a game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsTest {
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("AndroidDefenseHD", 0);
  }

  private static int points() {
    // Defaults to -1, so a missing key fails any comparison with a real total instead of passing
    // as zero.
    return prefs().getInt("ADRewardPoints", -1);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static Button button(Activity rewards, int reward) {
    // Reward buttons have no layout id; each one's id is 0x8000 plus the reward's index.
    return rewards.findViewById(0x8000 + reward);
  }

  private static String row(Activity rewards, int reward) {
    TableLayout table = rewards.findViewById(R.id.rewards_table);
    // Row N of the table belongs to reward N, and its first child holds the text with the level
    // and the points it costs.
    return ((TextView) ((TableRow) table.getChildAt(reward)).getChildAt(0)).getText().toString();
  }

  private static void assertBackToTitle(Activity activity) {
    // Both checks are needed: a screen that finishes without starting TitleActivity fails on the
    // next line.
    assertTrue(activity.isFinishing());
    assertEquals(TitleActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void rewardBoughtOnRewardsScreenShowsInNextGame() {
    prefs().edit().putInt("ADRewardPoints", 1200).commit();
    RewardActivity rewards = Robolectric.setupActivity(RewardActivity.class);
    // The table has one row per reward, 20 in all.
    assertEquals(20, ((TableLayout) rewards.findViewById(R.id.rewards_table)).getChildCount());
    assertEquals("You Have " + NumberFormatter.format(1200) + " Reward Points",
        text(rewards, R.id.reward_title));
    assertTrue(button(rewards, RewardData.STARTING_HEALTH).isEnabled()); // 1000 points
    assertFalse(button(rewards, RewardData.TOWER_RANGE).isEnabled()); // 2000 points

    button(rewards, RewardData.STARTING_MONEY).performClick(); // 500 points
    // 1200 - 500 = 700, and the title text shows the new total at once.
    assertEquals(700, points());
    assertEquals("You Have 700 Reward Points", text(rewards, R.id.reward_title));
    String money = row(rewards, RewardData.STARTING_MONEY);
    // After one purchase the row offers level 2, at 1000 points, twice the level 1 price.
    assertTrue(money, money.contains("Lvl: 2  Points: " + NumberFormatter.format(1000)));
    // Buttons are checked again after each purchase: 700 is below the 1000 the health reward
    // costs.
    assertFalse(button(rewards, RewardData.STARTING_HEALTH).isEnabled()); // no longer affordable

    GameDriver game = GameDriver.start();
    // One level of starting money gives the next game 10 more than C.STARTING_MONEY.
    assertEquals(C.STARTING_MONEY + 10, game.state().getMoney());
    game.close();

    // in the same run: the tower buttons, built by the game above, still show what placing takes
    prefs().edit().putInt("ADRewardPoints", 2000).commit();
    rewards = Robolectric.setupActivity(RewardActivity.class);
    assertTrue(row(rewards, RewardData.TOWER_DISCOUNT).contains("-5% tower upgrade cost"));
    button(rewards, RewardData.TOWER_DISCOUNT).performClick();
    assertEquals(0, points());
    game = GameDriver.start();
    game.tap(400, 240);
    for (TowerButton tower : (TowerButton[]) GameDriver.field(null, "tower_buttons")) {
      assertEquals("$" + TowerData.cost(tower.tower_id), tower.cost_str);
    }
    game.placeTower(TowerData.GUN, 3, 3);
    // Placing the gun took 5: C.STARTING_MONEY + 10 from the money reward, minus the gun's cost.
    assertEquals(C.STARTING_MONEY + 10 - 5, game.state().getMoney());
    // 15 x 0.95 = 14.25, which TowerData.cost reports as 14.
    assertEquals(14, TowerData.cost(TowerData.upgradeType(TowerData.GUN, 0))); // $15, 5% off
    game.close();
  }

  @Test
  public void freeEditionCapsRewardsAtLevelTwoAndBackGoesToTitle() {
    prefs().edit().putInt("ADRewardPoints", 10000).commit();
    RewardActivity rewards = Robolectric.setupActivity(RewardActivity.class);
    Button money = button(rewards, RewardData.STARTING_MONEY);
    money.performClick();
    money.performClick(); // levels 1 and 2: 500 + 1000 points
    // 10000 - 500 - 1000 = 8500.
    assertEquals(8500, points());
    // A third click is refused: the button turns off, the description asks for the full version,
    // and no points are taken.
    money.performClick();
    assertFalse(money.isEnabled());
    assertEquals("Want more upgrades? Get the full version.",
        text(rewards, R.id.reward_description));
    assertEquals(8500, points());
    assertEquals(2, RewardData.rewardLevel(RewardData.STARTING_MONEY));
    // tryReward itself refuses level 3 and returns false, so the cap holds without the disabled
    // button too.
    assertFalse(RewardData.tryReward(RewardData.STARTING_MONEY)); // the data keeps the cap too
    assertEquals(8500, points());

    Button uranium = button(rewards, RewardData.UNLOCK_URANIUM); // one level, 4000 points
    assertEquals("Unlock", uranium.getText().toString());
    uranium.performClick();
    // 8500 - 4000 = 4500; this one-level reward turns its button off at once and marks the row
    // unlocked.
    assertEquals(4500, points());
    assertFalse(uranium.isEnabled());
    assertTrue(row(rewards, RewardData.UNLOCK_URANIUM).contains("[Unlocked]"));

    rewards.findViewById(R.id.go_back).performClick();
    assertBackToTitle(rewards);
    // A fresh screen checks that the hardware back key takes the same path as the go-back button.
    RewardActivity again = Robolectric.setupActivity(RewardActivity.class);
    again.onKeyDown(KeyEvent.KEYCODE_BACK,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertBackToTitle(again);
  }

  @Test
  public void lostGameAddsItsScoreToPointsOnTitleScreen() {
    prefs().edit().putInt("ADRewardPoints", 100).commit();
    GameDriver game = GameDriver.start();
    game.tap(400, 240);
    game.placeTower(TowerData.GUN, 3, 2); // kills a few, not enough to hold
    // Runs at most 40 x 250 = 10000 steps, stopping as soon as run state 1, a lost game, is
    // reached.
    for (int i = 0; i < 40 && game.state().getRunState() != 1; i++) {
      game.steps(250);
    }
    assertEquals(1, game.state().getRunState());
    int score = game.state().getScore();
    assertTrue(score > 0);
    // Event 7 holds the tally: var[2] is the points before the game and var[3] the score that was
    // added.
    GameEvent tally = game.state().getGameEventList(7);
    assertEquals(100, tally.var[2]);
    assertEquals(score, tally.var[3]);
    assertEquals(100 + score, points());
    game.close();

    TitleActivity title = Robolectric.setupActivity(TitleActivity.class);
    // The title screen reads the new total 100 + score from the preferences.
    assertEquals("Reward Points Earned: " + NumberFormatter.format(100 + score),
        text(title, R.id.reward_msg));
  }

  @Test
  public void wonGameAddsVictoryHealthPerfectAndMoneyBonuses() {
    Robolectric.setupActivity(TitleActivity.class);
    prefs().edit().putInt("ADRewardPoints", 100).commit();
    RewardData.init();
    // GameState runs here without an activity; endGame(2) ends the game as won, run state 2.
    GameState game = new GameState(2, 0, false);
    game.initGame(0);
    game.resumeGame();
    game.endGame(2);
    assertEquals(2, game.getRunState());
    // victory 1000 x 3, health 20 x 50, perfect 500 x 3, money 25
    assertEquals(100 + 3000 + 1000 + 1500 + 25, points());
  }
}
