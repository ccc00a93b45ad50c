/*
 * Shows the credits screen and leaves it the same way from both exits: the on-screen button and
 * the back key each start the title screen and then finish this activity, so it does not stay on
 * the back stack.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/** Shows the credits layout; the back button and the back key return to the title screen. */
public class CreditsActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);

		Button back_button = (Button) findViewById(R.id.go_back);
		back_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, TitleActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				startActivity(new Intent(this, TitleActivity.class));
				finish();
				// Returning true marks the back key handled, so the default back behaviour does
				// not also run.
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
