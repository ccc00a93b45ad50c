/*
 * Shows a screen listing each achievement with its name, its description and an earned or pending
 * icon, under a title giving the achievement point total. The list is built once in onCreate from
 * AchievementData. The back button and the hardware Back key both open TitleActivity and finish
 * this screen.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class AchievementActivity extends Activity implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewards);

		// Both init calls come before setAchievementTitle and addAchievements, which read
		// AchievementData.
		SDBackup.init(this);
		AchievementData.init();
	
		Button back_button = (Button) findViewById(R.id.go_back);
		back_button.setOnClickListener(this);
	
		setAchievementTitle();
		
		TextView desc = (TextView) findViewById(R.id.reward_description);
		desc.setText("Each achievement you unlock adds to your in-game bonus!");
		
		addAchievements();
	}

	private void addAchievements() {
		TableLayout list = (TableLayout) findViewById(R.id.rewards_table);
		// One row for each achievement id.
		for (int idx=0; idx<AchievementData.ACHIEVEMENT_COUNT; idx++) {
			TableRow tr = createAchievement(idx);
			list.addView(tr);
			// The row's layout params exist only after addView attaches it to the table, and
			// TableLayout's params extend LinearLayout.LayoutParams, so the cast holds; this gives
			// a 5 px margin on every side.
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) tr.getLayoutParams();
			layout.leftMargin = 5;
			layout.rightMargin = 5;
			layout.bottomMargin = 5;
			layout.topMargin = 5;
		}
	}

	private TableRow createAchievement(int idx) {
		int iconRes = (AchievementData.isAchieved(idx))
							? R.drawable.achievement_earned
							: R.drawable.achievement_pending;
		TableRow tr = new TableRow(this);
		TextView tv = new TextView(this);
		tr.setGravity(Gravity.CENTER_VERTICAL);

		setupAchievementText(tv, idx);
		tr.addView(tv);
		// As with the row, params are set by addView; weight 10 against the icon's default weight
		// of 0 gives the text all spare width, so the icon sits at the right edge.
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) tv.getLayoutParams();
		layout.weight = 10.0f;
		
		ImageView iv = new ImageView(this);
		iv.setImageResource(iconRes);
		tr.addView(iv);
		
		return tr;
	}

	private void setupAchievementText(TextView tv, int idx) {
		SpannableStringBuilder span = new SpannableStringBuilder();
		int color = (AchievementData.isAchieved(idx))
							? 0xFFFFFF00
							: 0xFF808080;
		span.append(AchievementData.getName(idx));
		// mark is the name's length, so the colour and bold spans cover only the name, not the
		// description added after it; earned names are yellow, pending ones grey.
		int mark = span.length();
		span.setSpan(new ForegroundColorSpan(color), 0, mark, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, mark, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.append("\n   ");
		span.append(AchievementData.getDescription(idx));
		tv.setText(span);
	}

	private void setAchievementTitle() {
	
		TextView title = (TextView) findViewById(R.id.reward_title);
		int points = AchievementData.totalCount();
		StringBuffer buff = new StringBuffer();
		buff.append("You Have ");
		buff.append(points);
		buff.append(" Achievement Point");
		// Gives "1 Achievement Point" but "0 Achievement Points" and "3 Achievement Points".
		if (points != 1)
			buff.append("s");
		title.setText(buff.toString());
	}
	
	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, TitleActivity.class));
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only Back is handled here; every other key falls through to the default handling.
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
				startActivity(new Intent(this, TitleActivity.class));
				finish();
	            return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
}
