/*
 * Drives the game through GameDriver to check achievements. Placing a tower adds an alert to event
 * list 10 and raises the enemy kill bonus. Earned progress outlives the activity and is listed by
 * AchievementActivity. A counter stored in shared preferences before start carries into the new
 * game. The two helpers read alert names from the event list and check one listing row's text
 * colour and icon.
 */
package com.dorsatro.rdefense_hd_free_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Achievements earned in play, their alert, their listing after a restart, the bonus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementsTest {
  /**
   * Walks event list 10 from its head, turning each event's first value, an achievement id, into
   * its name; the names keep the list's order.
   */
  private static List<String> alerts(GameState state) {
    List<String> names = new ArrayList<>();
    for (GameEvent ev = state.getGameEventList(10); ev != null; ev = ev.next) {
      names.add(AchievementData.getName(ev.var[0]));
    }
    return names;
  }

  /**
   * The row is the table child whose index equals the achievement id. The colour is read from the
   * span on the row text's first character, and the icon from the resource its drawable was
   * created from.
   */
  private static void assertRow(TableLayout table, int id, int color, int icon) {
    TableRow row = (TableRow) table.getChildAt(id);
    Spanned text = (Spanned) ((TextView) row.getChildAt(0)).getText();
    assertEquals(color, text.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
    ImageView image = (ImageView) row.getChildAt(1);
    assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void achievementEarnedInPlayAlertsAndIsListedAfterRestart() {
    GameDriver game = GameDriver.start();
    assertEquals(0, game.state().getEnemyKillBonus());
    // A tap in the middle of the 800 by 480 screen dismisses the welcome overlay, so towers can
    // then be dragged.
    game.tap(400, 240);
    game.placeTower(TowerData.GUN, 3, 2);
    GameEvent alert = game.state().getGameEventList(10);
    assertEquals(Arrays.asList("Gun Tower Built"), alerts(game.state()));
    int id = alert.var[0];
    assertTrue("alert drawn", alert.var[1] > 0 || alert.var[2] > 0);
    // The bonus was 0 before any achievement and is 1 after the first; with three achievements the
    // other test sees 3.
    assertEquals(1, game.state().getEnemyKillBonus());
    game.placeTower(TowerData.GUN, 5, 2); // earned once only
    // Still one alert after a second gun tower, so that achievement adds no new event.
    assertEquals(1, alerts(game.state()).size());
    game.close(); // the activity stops: progress is stored

    AchievementActivity list = Robolectric.setupActivity(AchievementActivity.class);
    assertEquals("You Have 1 Achievement Point",
        ((TextView) list.findViewById(R.id.reward_title)).getText().toString());
    TableLayout table = list.findViewById(R.id.rewards_table);
    assertEquals(83, table.getChildCount());
    assertRow(table, id, 0xFFFFFF00, R.drawable.achievement_earned);
    // Any other row must show grey and the pending icon: row 1 if the earned id is 0, otherwise
    // row 0.
    assertRow(table, id == 0 ? 1 : 0, 0xFF808080, R.drawable.achievement_pending);

    GameDriver again = GameDriver.start();
    // A fresh start reads the stored progress back, so the bonus is still 1.
    assertEquals(1, again.state().getEnemyKillBonus());
    again.close();
  }

  @Test
  public void countersCarryOverAndSellingEarnsTowerSold() {
    SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("AndroidDefenseHD", 0);
    prefs.edit().putInt("ADAchieveCount:12", 9).commit(); // nine towers built in earlier games
    GameDriver game = GameDriver.start();
    game.tap(400, 240);
    game.placeTower(TowerData.GUN, 3, 2);
    List<String> earned = alerts(game.state());
    // Nine stored plus this tower makes ten, so two achievements fire at once; containsAll is used
    // because their order isn't checked.
    assertEquals(2, earned.size());
    assertTrue(earned.containsAll(Arrays.asList("10 Towers Built", "Gun Tower Built")));
    GameTower tower = game.state().findTowerAt(3, 2);
    assertNotNull(tower);
    game.state().upgradeTower(tower, TowerData.SELL);
    assertNull(game.state().findTowerAt(3, 2));
    assertEquals("Tower Sold", alerts(game.state()).get(2));
    assertEquals(3, game.state().getEnemyKillBonus());
    game.close();
    // The stored counter is now the nine seeded plus the one gun tower; selling did not change it.
    assertEquals(10, prefs.getInt("ADAchieveCount:12", 0));
  }
}
