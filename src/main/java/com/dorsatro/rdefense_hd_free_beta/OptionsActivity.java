/*
 * Builds a table with one row per option, each pairing a label with a checkbox whose starting
 * state comes from OptionsData, which is loaded from the preferences that SDBackup supplies.
 * Pressing save copies every checkbox into one preferences editor and commits it once. Either
 * button, like the back key, then starts GameActivity and finishes this activity.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class OptionsActivity extends Activity implements View.OnClickListener {

  private CheckBox[] check_boxes;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.options);

    // This must run before OptionsData.init, which reads its values through SDBackup.getPrefs().
    SDBackup.init(this);

    OptionsData.init();

    Button save_button = (Button)findViewById(R.id.save_options);
    save_button.setOnClickListener(this);

    Button back_button = (Button)findViewById(R.id.go_back);
    back_button.setOnClickListener(this);

    addOptions();
  }

  private void addOptions() {
    // Indexed by option number, so onClick can read the box for option idx as check_boxes[idx].
    check_boxes = new CheckBox [OptionsData.OPTION_TYPE_COUNT];

    TableLayout list = (TableLayout)findViewById(R.id.options_table);

    for (int idx = 0; idx < OptionsData.OPTION_TYPE_COUNT; ++idx) {
      TableRow tr = createOption(idx);

      list.addView(tr);

      // Layout params are read only after addView, once the table has attached them; the cast
      // works because table params extend LinearLayout's.
      LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)tr.getLayoutParams();
      layout.leftMargin = 5;
      layout.rightMargin = 5;
      layout.bottomMargin = 5;
      layout.topMargin = 5;
    }
  }

  private TableRow createOption(int option_idx) {
    TableRow tr = new TableRow(this);

    TextView tv = new TextView(this);
    tv.setText(OptionsData.optionName(option_idx));
    tv.setTextSize(16);
    // Center the text within the row (vertically):
    tr.setGravity(Gravity.CENTER_VERTICAL);
    // Add the text to the end of the row:
    tr.addView(tv);

    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)tv.getLayoutParams();
    // The label gets weight 10 and the checkbox none, so the label takes the spare width and the
    // checkbox sits at the row's end.
    layout.weight = 10;

    CheckBox cb = new CheckBox(this);
    cb.setChecked(OptionsData.optionValue(option_idx));
    tr.addView(cb);

    check_boxes[option_idx] = cb;
    return tr;
  }

  // We don't really validate anything.  It doesn't (shouldn't) matter.
  @Override
  public void onClick(View v) {
    // A click on any other view, such as the back button, skips saving but still returns to the
    // game below. setOptionValue puts only changed values into the editor.
    if (v.getId() == R.id.save_options) {
      SharedPreferences.Editor editor = SDBackup.editPrefs();
      for (int idx = 0; idx < OptionsData.OPTION_TYPE_COUNT; ++idx) {
        OptionsData.setOptionValue(idx, check_boxes[idx].isChecked(), editor);
      }
      SDBackup.commitPrefs(editor);
    }

    Intent game_activity_intent = new Intent(this, GameActivity.class);

    startActivity(game_activity_intent);
    finish();
  }

  // Back key returns to the game:
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        Intent game_activity_intent = new Intent(this, GameActivity.class);
        startActivity(game_activity_intent);
        finish();
        break;

      default:
        break;
    }

    // Every key, back included, is still passed on to the default handler.
    return super.onKeyDown(keyCode, event);
  }

}
