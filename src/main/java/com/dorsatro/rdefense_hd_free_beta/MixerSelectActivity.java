/*
 * Activity registered as a click listener whose onClick ignores every view.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.view.View;

public class MixerSelectActivity extends Activity implements View.OnClickListener {
    
    public void onClick(View v) {
    }
}
