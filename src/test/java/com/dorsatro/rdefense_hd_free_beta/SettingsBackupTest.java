/*
 * Tests the settings backup file the app keeps on external storage. writeBackup builds files in
 * the format the app reads, and the tests check when the app writes a file, which keys it holds
 * and when the app restores it. A file holds the WARNING text, a launch count, tag/type/value
 * entries and a "BACKUP EOF" marker. Level select writes the file after it stores changes. The
 * title screen restores it only when its launch count is above the stored ADTimesLaunched.
 */
package com.dorsatro.rdefense_hd_free_beta;

import static com.dorsatro.rdefense_hd_free_beta.ScreensTest.click;
import static com.dorsatro.rdefense_hd_free_beta.ScreensTest.prefs;
import static com.dorsatro.rdefense_hd_free_beta.ScreensTest.start;
import static com.dorsatro.rdefense_hd_free_beta.ScreensTest.text;
import static org.junit.Assert.*;

import android.os.Environment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** SDBackup's settings file, written on a change and read at the title screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsBackupTest {
  /**
   * A file has to begin with exactly this text; the corrupt-file test shows that other text makes
   * the app ignore the whole file.
   */
  static final String WARNING = "Edit this file at your own risk!";

  static File backup() {
    return new File(Environment.getExternalStorageDirectory(), "robo_defense_free.bak");
  }

  /** SDBackup's format; entries: (tag, type, value), type 1 bool, 3 object, else int. */
  static void writeBackup(String warning, int launches, boolean eof, Object... entries)
      throws Exception {
    // Java object serialization; the header is the warning text, then the launch count as an int.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backup()))) {
      out.writeObject(warning);
      out.writeInt(launches);
      // Entries come in flat triples, and any type other than 1 or 3, such as 9, is still written
      // as an int.
      for (int i = 0; i < entries.length; i += 3) {
        out.writeObject(entries[i]);
        int type = (Integer) entries[i + 1];
        out.writeInt(type);
        if (type == 1) out.writeBoolean((Boolean) entries[i + 2]);
        else if (type == 3) out.writeObject(entries[i + 2]);
        else out.writeInt((Integer) entries[i + 2]);
      }
      // Passing false leaves the marker off, giving a cut-short file.
      if (eof) out.writeObject("BACKUP EOF");
    }
  }

  @Test
  public void levelStartWritesBackupWhenMounted() throws Exception {
    prefs().edit().putBoolean("AndroidDefenseQuickSaveValid", true).commit();
    LevelSelectActivity select = start(LevelSelectActivity.class);
    click(select, R.id.level_up);
    click(select, R.id.start_game);
    // Without mounted external storage the start still stores the preferences but writes no file.
    assertFalse(backup().exists());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    select = start(LevelSelectActivity.class);
    click(select, R.id.level_up);
    click(select, R.id.start_game);
    Map<String, Object> saved = new HashMap<>();
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backup()))) {
      assertEquals(WARNING, in.readObject());
      // The launch count is 2 because each of the two starts stored a change and counted one
      // launch.
      assertEquals(2, in.readInt());
      for (String tag; !(tag = (String) in.readObject()).equals("BACKUP EOF"); ) {
        int type = in.readInt();
        // Read back the same way writeBackup writes, with type 2 meaning an int.
        saved.put(tag, type == 1 ? (Object) in.readBoolean()
            : type == 2 ? (Object) in.readInt() : in.readObject());
      }
    }
    // Difficulty 2: the first start stored 1 and the second stepped up from it.
    assertEquals(2, saved.get("ADDifficultyLevel"));
    // The quick-save flag is left out, and the launch count is kept only in the header.
    assertFalse(saved.containsKey("AndroidDefenseQuickSaveValid"));
    assertFalse(saved.containsKey("ADTimesLaunched"));
  }

  @Test
  public void onlyNewerBackupRestoresAndNeverTheQuickSaveFlag() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    prefs().edit().putInt("ADTimesLaunched", 3).commit();
    // Triples as writeBackup takes them, including a quick-save flag that must never come back.
    Object[] entries = {"ADRewardPoints", 2, 1234, "AndroidDefenseQuickSaveValid", 1, true,
        "AndroidDefenseSurvivalMode", 1, true, "AndroidDefenseStartupMsg", 3, "hello",
        "ADDifficultyLevel", 2, 4};
    // A count of 3 equals the stored 3 and is not newer, so nothing is restored.
    writeBackup(WARNING, 3, true, entries);
    start(TitleActivity.class);
    assertFalse(prefs().contains("ADRewardPoints"));

    // 4 > 3: every entry except the quick-save flag is restored, and ADTimesLaunched takes the
    // file's 4.
    writeBackup(WARNING, 4, true, entries);
    TitleActivity title = start(TitleActivity.class);
    assertEquals(4, prefs().getInt("ADTimesLaunched", 0));
    assertEquals(1234, prefs().getInt("ADRewardPoints", 0));
    assertTrue(prefs().getBoolean("AndroidDefenseSurvivalMode", false));
    assertEquals("hello", prefs().getString("AndroidDefenseStartupMsg", ""));
    assertEquals(4, prefs().getInt("ADDifficultyLevel", 0));
    assertFalse(prefs().contains("AndroidDefenseQuickSaveValid"));
    // Because the flag is not restored, Resume stays disabled even though the backup held true.
    assertFalse(title.findViewById(R.id.resume_saved_game).isEnabled());
    assertEquals("Reward Points Earned: 1,234", text(title, R.id.reward_msg));
  }

  @Test
  public void corruptBackupChangesNothing() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    prefs().edit().putInt("ADTimesLaunched", 1).commit();
    // Four bad files: wrong warning text, unknown type 9, a type-3 entry holding the Integer 5 for
    // a string setting, and a missing end marker.
    Object[][] corrupt = {
        {"Edit this file!", true, new Object[] {"ADRewardPoints", 2, 500}},
        {WARNING, true, new Object[] {"ADRewardPoints", 2, 500, "ADDifficultyLevel", 9, 1}},
        {WARNING, true, new Object[] {"ADRewardPoints", 2, 500, "AndroidDefenseStartupMsg", 3, 5}},
        {WARNING, false, new Object[] {"ADRewardPoints", 2, 500}},
    };
    for (Object[] c : corrupt) {
      // Count 9 > 1, so each file would be restored if it read cleanly.
      writeBackup((String) c[0], 9, (Boolean) c[1], (Object[]) c[2]);
      TitleActivity title = start(TitleActivity.class);
      assertEquals("Reward Points Earned: 0", text(title, R.id.reward_msg));
      // Not even the valid ADRewardPoints entry ahead of the bad part is kept; a restore applies
      // all entries or none.
      assertFalse(prefs().contains("ADRewardPoints"));
      assertFalse(prefs().contains("ADDifficultyLevel"));
      assertEquals(1, prefs().getInt("ADTimesLaunched", 0));
    }
  }
}
