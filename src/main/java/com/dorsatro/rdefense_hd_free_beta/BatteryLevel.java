/*
 * Receives battery broadcasts and draws a small outlined battery gauge near the top-right of the
 * screen. onReceive turns the reported charge into a fill width in pixels and stores it with a
 * plugged-in flag. draw uses those two fields to pick the fill colour and to size the inner bar.
 * Until the first broadcast arrives, level stays -1, so only the outline is drawn.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;

/** Class used to track the battery level and draw a small battery
    indicator.
*/
public class BatteryLevel extends BroadcastReceiver
{
    /**
     * All of these sizes are fixed when the class is first initialised, from whatever
     * C.GRID_PIXEL_SIZE holds at that moment. For example, a grid size of 40 gives WIDTH 20,
     * STROKE 2, IPAD 3 and SCALE_WIDTH 14.
     */
    private static final int WIDTH = C.GRID_PIXEL_SIZE / 2;
    private static final int HEIGHT = C.GRID_PIXEL_SIZE * 2 / 7;
    private static final int STROKE = C.GRID_PIXEL_SIZE / 20;
    private static final int IPAD = STROKE + C.GRID_PIXEL_SIZE / 40;
    private static final int TOP_BORDER = C.GRID_PIXEL_SIZE * 2 / 9;
    private static final int RIGHT_BORDER = C.GRID_PIXEL_SIZE * 3 / 2;
    private static final int SCALE_WIDTH = WIDTH - IPAD*2;
    private static final int ALPHA = 0x90000000;

    private static final int PLUGGED_COLOR = 0x00ffffff | ALPHA;
    private static final int OUTER_COLOR = PLUGGED_COLOR;
    private static final int GOOD_COLOR = 0x0080ff80 | ALPHA;
    private static final int WARN_COLOR = 0x00ffd080 | ALPHA;
    private static final int CRIT_COLOR = 0x00ff8080 | ALPHA;
    
    private Rect outer, inner;
    private int level = -1;
    private boolean plugged = false;
    private Paint paint;

    /** constructor */
    public BatteryLevel()
    {
        // get rectangles set up
        outer = new Rect();
        outer.right = C.PIXEL_WIDTH - RIGHT_BORDER;
        outer.left = outer.right - WIDTH;
        outer.top = TOP_BORDER;
        outer.bottom = outer.top + HEIGHT;
        
        inner = new Rect();
        inner.left = outer.left + IPAD;
        // The right edge is only a starting value; draw moves it to left plus level on every call.
        inner.right = inner.left;  // will be adjusted
        inner.top = outer.top + IPAD;
        inner.bottom = outer.bottom - IPAD;

        // set up Paint
        paint = new Paint();
        paint.setStrokeWidth(STROKE);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** 
     * Handle receiving a battery level intent.
     */
    @Override public void onReceive(Context context, Intent intent) 
    {
        int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (rawlevel >= 0 && scale > 0) {
            // level is the fill width in pixels rather than a percentage; with SCALE_WIDTH 14 and
            // scale 100, a raw level of 50 gives 7. A negative raw level or a non-positive scale
            // leaves the previous width unchanged.
            level = (SCALE_WIDTH * rawlevel) / scale;
        }
    }

    /** Draw the battery level.
     */
    public void draw(Canvas canvas)
    {
        paint.setColor(OUTER_COLOR);
        canvas.drawRect(outer, paint);

        if (level > 0) {
            // Integer ratio of full width to fill. It is 1 when the bar is more than half full
            // (good colour), at most 5 when it is more than a sixth full (warning), and larger
            // otherwise (critical). For example, 14/7 = 2 gives warning and 14/8 = 1 gives good.
            int ratio = SCALE_WIDTH / level;

            if (plugged)
                paint.setColor(PLUGGED_COLOR);
            else if (ratio <= 1)
                paint.setColor(GOOD_COLOR);
            else if (ratio <= 5)
                paint.setColor(WARN_COLOR);
            else
                paint.setColor(CRIT_COLOR);
            
            paint.setStyle(Paint.Style.FILL);
            inner.right = inner.left + level;
            canvas.drawRect(inner, paint);
            // Restores the stroke style so the outline on the next draw is a frame, not a filled
            // box.
            paint.setStyle(Paint.Style.STROKE);
        }
    }
};
