/*
 * Screen where the player sets difficulty level, survival mode and sound before starting a game.
 * onCreate loads the saved values through SDBackup and OptionsData, keeps copies in the stored_
 * fields, and fills the widgets. onClick then dispatches on the view id: the arrows and the level
 * text go through updateDifficultyUI, the survival box goes through updateLevelSelectUI, and start
 * compares the current values with the stored copies before launching GameActivity. The level
 * field is shared state that every handler reads back from the level text.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class LevelSelectActivity extends Activity implements View.OnClickListener {
    
    private int level;
    private int map;
    private TextView map_text;
    private CheckBox survival_check_box;
	private ImageButton level_up_b;
	private ImageButton level_down_b;
	private EditText level_text;
	private TextView level_label_text;
	
	// options settings
	private int stored_level;
	private int stored_map;
	private boolean stored_sound;
	private boolean stored_survival;
	
	/**
	 * Upper bound for the level; the arrows and the typed text are clamped to
	 * 0..max_difficulty_level.
	 */
	private int max_difficulty_level;
	
	/** Called when the activity is first created. */
	
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.level_select);
        
		SDBackup.init(this);
		SharedPreferences settings = SDBackup.getPrefs();
		
		max_difficulty_level = 10;
        
        Button start_button = (Button)findViewById(R.id.start_game);
        start_button.setOnClickListener(this);
        
        Button back_button = (Button)findViewById(R.id.go_back);
        back_button.setOnClickListener(this);
        
        level_down_b = (ImageButton)findViewById(R.id.level_down);
        level_down_b.setOnClickListener(this);
        
        level_up_b = (ImageButton)findViewById(R.id.level_up);
        level_up_b.setOnClickListener(this);
        
        level_label_text = (TextView)findViewById(R.id.level_text);

        level_text = (EditText)findViewById(R.id.level_number_text);
        
        map_text = (TextView)findViewById(R.id.map_text);
        
        
        level = settings.getInt(C.DIFFICULTY_PREF_STR, 0);
        // stored_level keeps the unclamped saved value, so a saved 12 is shown as 10 and, because
        // the two then differ, start writes 10 back.
        stored_level = level;
        if (level > max_difficulty_level) {
        	level = max_difficulty_level;
        }
        level_text.setText(Integer.toString(level));
   
        map = settings.getInt(C.MAP_PREF_STR, 0);
        stored_map = map;
        
        
        // OptionsData must be initialised before the sound option is read.
        OptionsData.init();
        
        stored_sound = OptionsData.optionValue(OptionsData.ENABLE_SOUND);
        CheckBox sound_check_box = (CheckBox) findViewById(R.id.CheckBox01);
        sound_check_box.setChecked(stored_sound);
        
        stored_survival = settings.getBoolean(C.SURVIVAL_MODE_STR, false);
        survival_check_box = (CheckBox) findViewById(R.id.survival_check_box);
        survival_check_box.setChecked(stored_survival);
        survival_check_box.setOnClickListener(this);
        
        // A saved survival setting hides the level controls straight away.
        updateLevelSelectUI();   
        
        // Adjust 0 re-reads the text just set and only refreshes the arrow buttons, so at level 10
        // the up arrow starts disabled.
        updateDifficultyUI(0);
        setMapUI();
        
    }

	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
			case R.id.start_game:
				// get options settings
				boolean sound = ((CheckBox)findViewById(R.id.CheckBox01)).isChecked();
				boolean survival = survival_check_box.isChecked();
				
				updateDifficultyUI(0); //ensure text is back in range
				
				// The editor is opened and committed only when something differs from what was
				// loaded, and survival, level and sound are then written together.
				if(stored_level != level || stored_map != map || survival != stored_survival || sound != stored_sound) {
					SharedPreferences.Editor editor = SDBackup.editPrefs();
	        		editor.putBoolean(C.SURVIVAL_MODE_STR, survival);
		    		editor.putInt(C.DIFFICULTY_PREF_STR, level);
		    		
		    		OptionsData.setOptionValue(OptionsData.ENABLE_SOUND, sound, editor);
		    		
		    		SDBackup.commitPrefs(editor);
					
				}
				
				intent = new Intent(this, GameActivity.class);
				startActivity(intent);
				// finish removes this screen from the back stack, so leaving the game does not
				// return here.
				finish();
	    		break;
			case R.id.go_back:
				intent = new Intent(this, TitleActivity.class);
				startActivity(intent);
				finish();
	    		break;
			case R.id.level_up:
				updateDifficultyUI(1);
	    		break;
			case R.id.level_down:
				updateDifficultyUI(-1);
	    		break;
			// The box has already toggled when this runs, so isChecked gives the new state.
			case R.id.survival_check_box:
				updateLevelSelectUI();
				break;
		}
		
	}

	
	/**
	 * Shows or hides the level arrows and text according to the survival box and swaps the label
	 * text to match.
	 */
	private void updateLevelSelectUI() {
		// levels cannot be changed in Survival Mode
		if (survival_check_box.isChecked()) {
			level_up_b.setVisibility(View.GONE);
			level_down_b.setVisibility(View.GONE);
			level_text.setVisibility(View.GONE);
			level_label_text.setText("Survival Mode");
		} else {
			// re-enable
			level_up_b.setVisibility(View.VISIBLE);
			level_down_b.setVisibility(View.VISIBLE);
			level_text.setVisibility(View.VISIBLE);
			level_label_text.setText("Level ");			
		
		}
		
	}
	/**
	 * Parses the typed text, applies adjust and clamps the sum to 0..max_difficulty_level, e.g.
	 * "3" with adjust 1 gives 4, while "10" with adjust 1 and max 10 gives 10. Non-numeric text
	 * keeps the previous level.
	 */
	private void updateDifficultyUI(int adjust) {
		
		int level_return = level;
		
		try {
			
			level_return = Integer.parseInt(level_text.getText().toString()) + adjust;
			if (level_return < 0) {
				level = 0;
			} else if (level_return> max_difficulty_level) {
				level = max_difficulty_level;
			} else {
				level = level_return;
			}
		} catch (NumberFormatException e) {
			// keep the previous level
		}
		
		level_text.setText(Integer.toString(level));
		// Rewriting the text resets the cursor, so it is moved back to the end for further typing.
		level_text.setSelection(level_text.getText().length());
		
		// At level 0 only up stays enabled, and at max_difficulty_level only down stays enabled.
		level_down_b.setEnabled(level > 0);
		level_up_b.setEnabled(level < max_difficulty_level);
	}

	/**
	 * Wraps map into 0..4 and shows its name: -1 becomes 4, while 5 or any higher value becomes 0.
	 */
	private void setMapUI() {
	    if (map < 0) {
	    	map = 4;
	    } else if (map >= 5) {
	    	map = 0;
	    }
	    map_text.setText(LevelData.getName(map));
	}

}
