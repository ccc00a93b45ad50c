/*
 * Shows the title menu and sends the player to the other screens. Before the buttons are read, it
 * syncs the backup preferences and sets up the quick-save store, which reads from those
 * preferences. The enabled state of the resume button and the reward-points line both come from
 * that stored data. Each navigation button starts the next activity and then finishes this one.
 * Starting a new game over an existing save first asks for confirmation through a managed dialog.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TitleActivity extends Activity implements View.OnClickListener {
    private static final int SAVE_EXISTS_DIALOG = 1;
    private static final int DEBUG_BUTTON_ID = 427;

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
    	// The order matters here: the backup store is set up and synced first, because QuickSave
    	// is given its preferences and saveAvailable depends on them.
    	SDBackup.init(this);
    	SDBackup.SDSync();
    	QuickSave.init(this, SDBackup.getPrefs());

        Button new_game_button = (Button)findViewById(R.id.new_game);
        new_game_button.setOnClickListener(this);
        Button resume_button = (Button)findViewById(R.id.resume_saved_game);
        resume_button.setOnClickListener(this);
        // Resuming is possible only while a quick save exists, so the button is disabled
        // otherwise.
        resume_button.setEnabled(QuickSave.saveAvailable());
        Button achieve_button = (Button)findViewById(R.id.achievements);
        achieve_button.setOnClickListener(this);
        Button reward_button = (Button)findViewById(R.id.rewards);
        reward_button.setOnClickListener(this);
        Button credits_button = (Button)findViewById(R.id.credits);
        credits_button.setOnClickListener(this);
        Button exit_button = (Button)findViewById(R.id.exit_game);
        exit_button.setOnClickListener(this);
        
        TextView reward_msg = (TextView)findViewById(R.id.reward_msg);
        reward_msg.setText(createRewardMessage());
        ((TextView)findViewById(R.id.version)).setText("V1.5.3  Build 2165 ");
    }
    
    private CharSequence createRewardMessage(){
    	SharedPreferences prefs=SDBackup.getPrefs();
    	// A missing preference counts as zero points.
    	int reward_points=prefs.getInt(C.REWARD_POINTS_PREF_STR,0);
    	return "Reward Points Earned: "+NumberFormatter.format(reward_points);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case SAVE_EXISTS_DIALOG:
        	// The Yes choice starts a new game, which deletes the existing save; Cancel has an
        	// empty handler, so the dialog just closes.
        	dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.save_exists_dialog_title)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	newGame();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
            break;
        default:
        	dialog = null;
            break;
        }
        return dialog;
    }

	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.new_game:
	    	// When a save exists, starting a new game goes through the confirmation dialog instead
	    	// of overwriting the save right away.
	    	if(QuickSave.saveAvailable()) {
	    		showDialog(SAVE_EXISTS_DIALOG);
	    	} else {
	    		newGame();
	    	}
			break;
		case R.id.resume_saved_game:
			resumeGame();
			break;
		case R.id.achievements:
			intent = new Intent(this, AchievementActivity.class);
			startActivity(intent);
			// The title screen finishes after each navigation, so it is not left on the back stack
			// under the next screen.
			finish();
			break;
		case R.id.credits:
			intent = new Intent(this, CreditsActivity.class);
			startActivity(intent);
			finish();
			break;
		// This case matches only a view whose id is 427.
		case DEBUG_BUTTON_ID:
			intent = new Intent(this, DebugActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.rewards:
			intent = new Intent(this, RewardActivity.class);
			startActivity(intent);
			this.finish();
			break;
		case R.id.exit_game:
			finish();
			break;
		}
	}
	
	/**
	 * The save is cleared before the level selection screen opens, so the next screen does not see
	 * the old game.
	 */
	private void newGame() {
		QuickSave.clearSave();
		Intent intent = new Intent(this, LevelSelectActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void resumeGame() {
    	Intent intent = new Intent(this, GameActivity.class);
    	startActivity(intent);
    	finish();
    }
}
