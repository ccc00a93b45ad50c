/*
 * Screen for choosing a debug save slot from 0 to 4, built on the level-select layout with its map
 * and checkbox views hidden. onCreate loads the last slot from the SDBackup preferences and draws
 * it. The arrow buttons in onClick change the slot, and setSaveSlotUI refreshes the label and
 * keeps the arrows within range. The slot is written back to preferences only when leaving through
 * the back or start buttons; start also sets the debug flag before launching the game.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DebugActivity extends Activity implements View.OnClickListener {

    //debug save slot
    private int save_slot;
    /**
     * Upper bound of the slot range; setSaveSlotUI enforces it together with the lower bound 0,
     * giving five slots.
     */
    private static final int MAX_SAVE_SLOT = 4;

    /**
     * Assigned in onCreate after SDBackup.init and used by onClick to persist the slot and flag.
     */
    private SharedPreferences settings;

    private TextView level_text;
    private ImageButton up_button, down_button;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Borrowed layout, so the title is replaced and map and checkbox views are hidden below.
        setContentView(R.layout.level_select);

        //our own thing to backup preferences to sdcard
        SDBackup.init(this);
        //use shared preferences to store the debug save slot
        settings = SDBackup.getPrefs();

        //set up listener for all buttons on this page
        Button button = (Button)findViewById(R.id.go_back);
        button.setOnClickListener(this);
        button = (Button)findViewById(R.id.start_game);
        button.setOnClickListener(this);

        down_button = (ImageButton)findViewById(R.id.level_down);
        down_button.setOnClickListener(this);
        up_button = (ImageButton)findViewById(R.id.level_up);
        up_button.setOnClickListener(this);

        TextView title_text = (TextView)findViewById(R.id.level_title);
        title_text.setText("Set/Load Debug Save Slot");
        level_text = (TextView)findViewById(R.id.level_text);

        LinearLayout map_display_layout = (LinearLayout)findViewById(R.id.map_display_layout);
        map_display_layout.setVisibility(View.INVISIBLE);
        TextView map_title = (TextView)findViewById(R.id.map_title);
        map_title.setVisibility(View.INVISIBLE);

        //which save slot to load
        save_slot = settings.getInt(C.DEBUG_SAVE_SLOT_PREF_STR, 0);
        //hide the checkbox
        CheckBox checkbox = (CheckBox)findViewById(R.id.CheckBox01);
        checkbox.setText("");
        checkbox.setVisibility(View.INVISIBLE);

        //show the save slot and enable/disable the up/down buttons
        setSaveSlotUI();
    }

    //on screen button clicked
    public void onClick(View v) {
        Intent intent;
        SharedPreferences.Editor editor;
        switch(v.getId())
        {
            case R.id.go_back:
                // Arrow presses only change the field, so a slot chosen here is lost unless the
                // user leaves through one of these two buttons.
                editor = settings.edit();
                editor.putInt(C.DEBUG_SAVE_SLOT_PREF_STR, save_slot);
                editor.commit();
                intent = new Intent(DebugActivity.this, TitleActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.start_game:
                //store the save slot and debug flag, then kick off the game
                editor = settings.edit();
                editor.putInt(C.DEBUG_SAVE_SLOT_PREF_STR, save_slot);
                // The debug flag is raised only on this path, not when going back.
                editor.putBoolean(C.DEBUG_SAVE_FLAG_PREF_STR, true);
                editor.commit();

                intent = new Intent(DebugActivity.this, GameActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.level_down:
                // No bounds check here; from slot 1 this gives 0, and setSaveSlotUI then disables
                // the down button so it cannot go negative.
                save_slot--;
                setSaveSlotUI();
                break;
            case R.id.level_up:
                save_slot++;
                setSaveSlotUI();
                break;
            default:
                break;
        }
    }

    /**
     * Slot 0 disables down, slot 4 disables up, and slot 2 enables both.
     */
    private void setSaveSlotUI()
    {
        level_text.setText( " Save Slot " + save_slot + " ");
        down_button.setEnabled(save_slot > 0  );
        up_button.setEnabled(save_slot < MAX_SAVE_SLOT);
    }
}
