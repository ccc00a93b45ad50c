/*
 * Shows the reward upgrade screen, with one row per reward where the player spends reward points.
 * onCreate initializes SDBackup and RewardData before building the title and rows, which read
 * RewardData. Each row pairs a text view with a button whose id is 0x8000 plus the reward index,
 * and onClick maps that id back to an index for applyUpgrade. After a successful purchase every
 * row is rebuilt, since spending points changes which buttons are affordable. Back, by button or
 * key, starts TitleActivity and finishes this activity.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class RewardActivity extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewards);
		
		SDBackup.init(this);
		RewardData.init();
		
		// Set the back button listener
		Button back_button = (Button)findViewById(R.id.go_back);
		back_button.setOnClickListener(this);
		
		setRewardTitle();
		addRewards();
	}
	
	
	/**
	 * Indexed by reward index and filled by createReward, so it must be built before onClick looks
	 * up button ids.
	 */
	private RewardUI[] reward_ui;
	private void addRewards() {
		
		reward_ui = new RewardUI[RewardData.REWARD_COUNT];
		TableLayout list = (TableLayout)findViewById(R.id.rewards_table);
		
		for (int idx=0; idx < RewardData.REWARD_COUNT; ++idx) {
			TableRow tr = createReward(idx);
			// The row gets its layout params when added to the table, so the margin code below
			// must run after addView; each side gets 5.
			list.addView(tr);
			
			// add space around the rows
		    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)tr.getLayoutParams();
		    layout.leftMargin = 5;
		    layout.rightMargin = 5;
		    layout.bottomMargin = 5;
		    layout.topMargin = 5;
		}
	}
	
	
	
	private TableRow createReward(int reward_idx) {
		TableRow tr = new TableRow(this);
		TextView tv = new TextView(this);
		tr.setGravity( Gravity.CENTER_VERTICAL );
		tr.addView(tv);
		// Weight 10 lets the text take most of the row's width beside the button.
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)tv.getLayoutParams();
		layout.weight = 10;
		
		Button b = new Button(this);
		b.setId(0x8000+reward_idx); // reward button ids start at 0x8000
		b.setText( "Upgrade" );
		tr.addView(b);
		b.setOnClickListener(this);

		reward_ui[reward_idx] = new RewardUI(b, tv);
		reward_ui[reward_idx].setup(reward_idx);
		
		return tr;
	}
	
	private void setRewardTitle() {
		TextView reward_title = (TextView)findViewById(R.id.reward_title);
		int reward_points = RewardData.getRewardPoints();
		reward_title.setText( "You Have "+NumberFormatter.format(reward_points)+" Reward Points" );
	}
	
	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch( id ) {
		case R.id.go_back:
        	startActivity( new Intent( this, TitleActivity.class ) );
        	finish();
        	break;
        	
        default:
        	// Any other id is taken as a reward button; the loop stops at the first match, and
        	// unknown ids do nothing.
        	for (int idx=0; idx < RewardData.REWARD_COUNT; ++idx) {
	        	if (id == reward_ui[idx].button.getId() ) {
	        		applyUpgrade(idx);
					return;
				}
			}
			break;
		}
	}

	
	private void applyUpgrade(int reward_idx) {
		// At the free level cap a click disables that reward's button and shows the full version
		// notice instead of spending points.
		if (RewardData.rewardLevel(reward_idx) >= C.FREE_UPGRADE_MAX ) {
			// demo level limit reached: disable the button for this reward
			((Button)findViewById(0x8000+reward_idx)).setEnabled(false);

			((TextView)findViewById(R.id.reward_description)).setText( "Want more upgrades? Get the full version." );
		} else if ( RewardData.tryReward(reward_idx) ) {
			// tryReward returning true means points were spent, so the title and every row are
			// refreshed.
			setRewardTitle();
			for (int idx=0; idx < RewardData.REWARD_COUNT; ++idx) {
				reward_ui[idx].setup(idx);
			}
		}
		
	}
	

	private static class RewardUI {
		Button button;
		TextView text_view;
		
		public RewardUI( Button b, TextView tv ) {
			button = b;
			text_view = tv;
		}
		
		public void setup( int reward_idx ) {
			int cost = RewardData.nextLevelRewardCost(reward_idx);
			boolean unlockable = RewardData.isUnlockable(reward_idx);
			// For an unlockable reward, a level above 0 means it is already unlocked, so the row
			// shows "[Unlocked" and its button is disabled.
			boolean max_level = unlockable && (RewardData.rewardLevel(reward_idx) > 0);
			SpannableStringBuilder span = new SpannableStringBuilder();
			span.append(RewardData.name(reward_idx));
			int mark = span.length();

			span.setSpan(new ForegroundColorSpan(0xffffff00), 0, mark, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, mark, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			
			if (unlockable) {
				button.setText( "Unlock" );
				if (max_level) {
					span.append( "   [Unlocked" );
				} else {
					span.append( "  [Points: " );
					span.append( NumberFormatter.format(cost) );
				}
			} else {
				span.append( "   [Lvl: " );
				// Shows the level being bought, one above the current: level 2 displays "Lvl: 3".
				span.append( NumberFormatter.format(RewardData.rewardLevel(reward_idx)+1) );
				
				span.append( "  Points: " );
				span.append( NumberFormatter.format(cost) );
				
			}
			span.append("]\n   " );
			// Colors the bracketed part after the name light blue; the description appended next
			// is left uncolored.
			span.setSpan(new ForegroundColorSpan(0xffa0a0ff), mark, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.append(RewardData.nextLevelRewardString(reward_idx));
			
			text_view.setText(span);

			// Enabled only when not unlocked and the points cover the cost, e.g. cost 500 with 499
			// points stays disabled.
			button.setEnabled(!max_level && cost <= RewardData.getRewardPoints() );
		}
	}

	
	@Override
	public boolean onKeyDown( int key_code, KeyEvent key_event ) {
        switch (key_code) {
        case KeyEvent.KEYCODE_BACK:
           	// The back key acts like the go_back button.
           	startActivity( new Intent( this, TitleActivity.class ) );
           	finish();
           	return true;
        }
        
		return super.onKeyDown(key_code, key_event);
	}



}
