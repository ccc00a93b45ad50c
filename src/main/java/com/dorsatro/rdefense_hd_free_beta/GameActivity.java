/*
 * Runs the game inside one custom view: onCreate copies the display metrics into the shared C
 * constants and picks a grid size, then builds the view, which creates the game state from stored
 * preferences. A background Monitor thread ticks every 33 ms, raising a capped pending-update
 * count and releasing a semaphore permit; onDraw spends those permits on state updates, then draws
 * and plays sounds. onStop quick-saves and releases sound, the battery listener and the wake lock,
 * and onStart reloads them only after such a cleanup. onPause and onResume stop and restart the
 * monitor thread.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Semaphore;

// main activity for the game
public class GameActivity extends Activity {
  private SampleView sample_view;
  /**
   * The IDs are consecutive offsets from Menu.FIRST, so each menu entry gets a distinct ID.
   */
  public static final int NEW_GAME_ID = Menu.FIRST;
  public static final int OPTIONS_ID = Menu.FIRST + 1;
  public static final int EXIT_TO_TITLE_ID = Menu.FIRST + 2;
  public static final int SAVE_AND_QUIT_ID = Menu.FIRST + 3;
  public static final int DEBUG_SAVE_ID = Menu.FIRST + 4;

  // app setup method
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // this needs to be called first so that preferences are available for storing stuff:
    SDBackup.init(this);

    // screen size setup:
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // A measured value replaces the C default only inside its accepted range; for example, a width
    // of 3000 leaves the earlier C.PIXEL_WIDTH in place.
    if (dm.widthPixels >= 300 && dm.widthPixels <= 2560)
      C.PIXEL_WIDTH = dm.widthPixels;
    if (dm.heightPixels >= 200 && dm.heightPixels <= 2048)
      C.PIXEL_HEIGHT = dm.heightPixels;
    if (dm.densityDpi >= 120 && dm.densityDpi <= 320)
      C.DENSITY_DPI = dm.densityDpi;

    // pick grid and font scale from the screen size
    C.SCALE_UP_IMAGES = false;
    // The C values tested here may be defaults if the metrics were rejected. For example, 800x480
    // takes the HD grid, 480x320 the SD grid, and 320x240 the tiny grid with the font scale fixed
    // at 40; in the first two branches the font scale equals the grid size.
    if (C.PIXEL_WIDTH >= 700 && C.PIXEL_HEIGHT >= 300)
      C.GRID_PIXEL_SIZE = C.FONT_SCALE = C.GRID_PIXEL_HD_SIZE;
    else if (C.PIXEL_WIDTH >= 480 && C.PIXEL_HEIGHT >= 320)
      C.GRID_PIXEL_SIZE = C.FONT_SCALE = C.GRID_PIXEL_SD_SIZE;
    else {
      C.GRID_PIXEL_SIZE = C.GRID_PIXEL_TINY_SIZE;
      C.FONT_SCALE = 40;
    }
    // Recomputes the constants that depend on grid size, so it has to follow the grid assignments
    // above.
    C.updateGridDependentConstants();

    sample_view = new SampleView(this);
    setContentView(sample_view);
    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  // app menu setup
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = super.onCreateOptionsMenu(menu);
    menu.add(0, NEW_GAME_ID, 0, R.string.new_game);
    menu.add(0, OPTIONS_ID, 0, R.string.options);
    menu.add(0, SAVE_AND_QUIT_ID, 0, R.string.save_and_quit);
    menu.add(0, EXIT_TO_TITLE_ID, 0, R.string.exit_to_title);
    return result;
  }

  // menu button callback method
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Sampled once, before the switch, so each case sees the same answer.
    boolean is_running = sample_view.gameIsRunning();
    switch (item.getItemId()) {
      // Acts as a toggle: a running game is ended, and otherwise the game is resumed.
      case NEW_GAME_ID:
        if (is_running) {
          sample_view.endGame();
        }
        else
          sample_view.resumeGame();
        break;
      // The short-circuit tries a quick save only when a game is running; if the save fails, the
      // activity stays open and the error stays on screen.
      case OPTIONS_ID:
        // if game is running, do quicksave and exit
        if (!is_running || tryQuickSave(false)) {
          // launch options activity and exit this one:
          startActivity(new Intent(this, OptionsActivity.class));
          finish();
        }
        break;
      case SAVE_AND_QUIT_ID:
        if (!is_running || tryQuickSave(false))
          finish();
        break;
      case EXIT_TO_TITLE_ID:
        if (!is_running || tryQuickSave(false)) {
          startActivity(new Intent(this, TitleActivity.class));
          finish();
        }
        break;
      case DEBUG_SAVE_ID:
        tryQuickSave(true);
        break;
    }
    // Handled items also go to the superclass, and its return value is what the caller gets.
    return super.onOptionsItemSelected(item);
  }

  // save state and show error if failed
  private boolean tryQuickSave(boolean debug_save) {
    // On failure, any pending startup message is shown before the save error, and both go through
    // the game state's error display. Callers leave the activity only when this returns true.
    boolean success = QuickSave.saveState(sample_view.getGameState(), debug_save);
    if (!success) {
      sample_view.showStartupMessage();
      sample_view.showError("Quick Save Failed (sorry)");
    }
    return success;
  }

  // app pause handler
  @Override
  public void onPause() {
    // Stopping the monitor first halts both invalidations and state-update permits while the
    // activity is paused.
    sample_view.stopUpdating();
    super.onPause();
  }

  // app stop handler (side-effect of pause)
  @Override
  public void onStop() {
    // The save result is ignored here. cleanup then sets init_state to INIT_DO_LOAD, so the next
    // start reloads sounds, images and the saved state.
    QuickSave.saveState(sample_view.getGameState(), false);
    sample_view.cleanup();
    super.onStop();
  }

  // app start handler (side-effect of resume)
  @Override
  public void onStart() {
    // reInit does work only when init_state is INIT_DO_LOAD. On the very first start the state is
    // still INIT_SHOW_LOADING, so loading waits for onDraw.
    sample_view.reInit();
    super.onStart();
  }

  // app resume handler
  @Override
  public void onResume() {
    // The constructor has already started a monitor, so the first onResume finds one running and
    // does nothing.
    sample_view.resumeUpdating();
    super.onResume();
  }

  // main view class
  private static class SampleView extends View {
    private GameState game_state;
    private Display game_display;
    private boolean images_loaded;
    /**
     * Starts with one permit. The monitor releases one permit per requested state update, and
     * onDraw's tryAcquire loop consumes them.
     */
    private Semaphore state_request_sync;
    /**
     * Guards state_request_delta, which the monitor thread and the UI thread both update.
     */
    private Semaphore state_request_delta_lock;
    /**
     * Counts update requests the monitor has issued that onDraw has not yet consumed; it stays
     * between 0 and STATE_REQUEST_MAX_DELTA.
     */
    private int state_request_delta;
    /**
     * At this many outstanding requests, the monitor stops releasing permits and backs off.
     */
    private static final int STATE_REQUEST_MAX_DELTA = 30;
    private boolean sound_enabled;
    private PowerManager.WakeLock wake_lock;
    private Activity activity;

    private static final int INIT_SHOW_LOADING = 0;
    private static final int INIT_DO_LOAD = 1;
    private static final int INIT_LOADED = 2;
    /**
     * Moves from INIT_SHOW_LOADING to INIT_DO_LOAD on the first draw, then to INIT_LOADED once
     * reInit has run; cleanup returns it to INIT_DO_LOAD.
     */
    private int init_state;

    private Monitor monitor;
    private Thread monitor_thread;
    private GameInput game_input;

    // game init setup method
    public SampleView(Activity activity) {
      super(activity);
      this.activity = activity;

      setFocusable(true);
      setFocusableInTouchMode(true);
      FastRandom.init();
      RewardData.init();

      // Missing preferences fall back to 0 or false.
      int difficulty_level = SDBackup.getPrefs().getInt(C.DIFFICULTY_PREF_STR, 0);
      int map_id = SDBackup.getPrefs().getInt(C.MAP_PREF_STR, 0);
      int mixer_value = SDBackup.getPrefs().getInt(C.MIXER_VALUE_STR, 0);
      boolean survival_mode = SDBackup.getPrefs().getBoolean(C.SURVIVAL_MODE_STR, false);

      game_state = new GameState(difficulty_level, mixer_value, survival_mode);
      game_state.initGame(map_id);

      game_display = new Display(activity);

      AchievementData.init();
      OptionsData.init();
      VectorLookup.init();
      state_request_sync = new Semaphore(1);
      state_request_delta_lock = new Semaphore(1);
      state_request_delta = 0;
      game_input = new GameInput();
      game_input.init();
      QuickSave.init(activity, SDBackup.getPrefs());

      showStartupMessage();
      sound_enabled = OptionsData.optionValue(OptionsData.ENABLE_SOUND);
      monitor = null;
      monitor_thread = null;
      // The constructor and onDraw both run on the UI thread, so the init_state assignment below
      // takes effect before any draw the monitor triggers.
      resumeUpdating();
      init_state = INIT_SHOW_LOADING;
    }

    // perform re-initialization (for onStart method)
    public void reInit() {
      if (init_state == INIT_DO_LOAD) {
        Profiler.init();
        SoundManager.init(activity);
        game_display.registerBatteryManager();
        // Keep the screen awake. The wake lock is taken on each load, the first one
        // included, and held until cleanup releases it.
        if (OptionsData.optionValue(OptionsData.SCREEN_TIMEOUT_LOCK) && wake_lock == null) {
          PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
          wake_lock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RoboDefense");
          wake_lock.acquire();
        }

        // load images
        images_loaded = false;
        // The HD attempt happens only on the HD grid and only before any scale-up fallback. After
        // an OutOfMemoryError, images_loaded is still false, so the SD load below runs;
        // SCALE_UP_IMAGES stays true, so later reloads skip the HD attempt.
        if (C.GRID_PIXEL_SIZE == C.GRID_PIXEL_HD_SIZE && !C.SCALE_UP_IMAGES) {
          try {
            Log.i("GameActivity", "Trying to load HD images");
            loadImageResources();
          }
          catch (OutOfMemoryError e) {
            Log.i("GameActivity", "Ran out of memory, falling back to SD images");
            freeImageResources();
            C.SCALE_UP_IMAGES = true;
          }
        }
        if (!images_loaded) {
          Log.i("GameActivity", "Loading SD image resources");
          loadImageResources();
        }
        // Restores a quick-saved game only after the images it may need are loaded.
        QuickSave.tryQuickLoad(game_state);
        init_state = INIT_LOADED;
      }
    }

    // load the image resources
    private void loadImageResources() {
      TowerData.init(activity);
      game_display.init(game_state);
      EnemyData.init(activity, game_state.getDifficultyLevel());
      BulletData.init(activity);
      ExplosionData.init(activity);
      GameHud.init(activity, game_state.getDifficultyLevel());
      // Set last, so a failure partway through the loaders leaves the flag false.
      images_loaded = true;
    }

    // free image resources
    private void freeImageResources() {
      game_display.freeImageResources();
      EnemyData.freeImageResources();
      TowerData.freeImageResources();
      BulletData.freeImageResources();
      ExplosionData.freeImageResources();
      // Asks for a collection so the freed bitmaps can be reclaimed before the SD load retries.
      System.gc();
    }

    // clean up resources (for onStop method)
    public void cleanup() {
      Profiler.cleanup();
      SoundManager.release();
      game_display.unregisterBatteryManager();
      init_state = INIT_DO_LOAD;
      if (wake_lock != null) {
        wake_lock.release();
        // Cleared so that the next reInit can take a new lock.
        wake_lock = null;
      }
    }

    // returns whether or not game is running
    public boolean gameIsRunning() {
      int run_state = game_state.getRunState();
      // Run states 0, 4 and 3 count as a running game; every other run state does not.
      return run_state == 0
          || run_state == 4
          || run_state == 3;
    }

    // ends the game
    public void endGame() {
      game_display.upgradeDialogCancel();
      game_state.endGame(5);
    }

    // resumes the game
    public void resumeGame() {
      game_display.upgradeDialogCancel();
      game_display.clearActiveTower();
      game_state.resumeGame();
    }

    // show the startup message, if any
    public void showStartupMessage() {
      // if there is a message pending:
      String msg = SDBackup.getPrefs().getString("AndroidDefenseStartupMsg", "");
      // An empty string means no message is pending. The message is shown once and then cleared
      // with a synchronous commit, so it is not shown again.
      if (msg.length() > 0) {
        showError(msg);

        SharedPreferences.Editor editor = SDBackup.getPrefs().edit();
        editor.putString("AndroidDefenseStartupMsg", "");
        editor.commit();
      }
    }

    // show an error message
    public void showError(String msg) {
      game_state.showError(msg);
    }

    // return the running game-state
    public GameState getGameState() {
      return game_state;
    }

    // draw handler method
    @Override
    protected void onDraw(Canvas canvas) {

      // The first draw only paints the loading text and advances the state; the monitor's next
      // postInvalidate brings the draw that does the actual load.
      if (init_state == INIT_SHOW_LOADING) {
        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setTextSize(C.NORMAL_FONT_SIZE);
        canvas.drawText(activity.getString(R.string.loading_wait), C.GRID_PIXEL_SIZE, C.GRID_PIXEL_SIZE, paint);
        init_state = INIT_DO_LOAD;
        return;
      }
      if (init_state == INIT_DO_LOAD) {
        reInit();
      }
      // Drains every available permit, one nextState each, so ticks missed while the UI was busy
      // are caught up. For example, 3 queued permits give three updates and lower the delta from 3
      // to 0; the delta never goes below 0.
      while (state_request_sync.tryAcquire()) {

        // update the game state
        Profiler.enable(game_state.getRunState() == 0);
        Profiler.newFrame();
        game_state.nextState();
        try {
          state_request_delta_lock.acquire();
          if (state_request_delta > 0) {
            state_request_delta--;
          }
          state_request_delta_lock.release();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // run state 4 gets two extra state updates per frame
      if (game_state.getRunState() == 4) {
        game_state.nextState();
        game_state.nextState();
      }

      game_display.draw(canvas, game_state);
      if (sound_enabled) {
        Profiler.add("SM.play_sounds");
        // Sounds are played after the frame has been drawn.
        SoundManager.play();
      }
      Profiler.endFrame();
    }

    // Touch input handler method
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Compares only the action value; any other action is ignored. Returning true keeps the rest
      // of the gesture coming to this view.
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          game_input.fingerDown((int)event.getX(), (int)event.getY(), game_display, game_state);
          break;
        case MotionEvent.ACTION_MOVE:
          game_input.fingerDrag((int)event.getX(), (int)event.getY(), game_display, game_state);
          break;
        case MotionEvent.ACTION_UP:
          game_input.fingerUp(game_display, game_state);
          break;
      }
      return true;
    }

    // key press handler method
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result;
      switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
          if (game_input.backPressed(game_display, game_state)) {
            result = true;
            break;
          }
          // not handled by the game: fall through to the default handling
        default:
          result = super.onKeyDown(keyCode, event);
          break;
      }
      return result;
    }

    /**
     * Clears the running flag, then waits at most 250 ms for the thread to exit. The references
     * are dropped either way, so resumeUpdating will start a fresh thread.
     */
    public void stopUpdating() {
      if (monitor != null) {
        monitor.stopUpdating();
        try {
          monitor_thread.join(250);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        monitor = null;
        monitor_thread = null;
      }
    }

    public void resumeUpdating() {
      if (monitor == null) {
        monitor = new Monitor();
        monitor_thread = new Thread(monitor);
        monitor_thread.start();
      }
    }

    ///// FPS monitor -- ensures animations run smoothly
    protected class Monitor implements Runnable {
      /**
       * Volatile, so the UI thread's write in stopUpdating is seen by the monitor loop.
       */
      volatile boolean running = true;

      public void stopUpdating() {
        running = false;
      }

      @Override
      public void run() {
        while (running) {
          // target maximum rate:
          try {
            // Caps ticks at about 30 per second.
            Thread.sleep(33);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // Defaults to the cap, so if acquiring the lock is interrupted, this tick counts as
          // saturated and no permit is released.
          int local_delta = STATE_REQUEST_MAX_DELTA;
          try {
            state_request_delta_lock.acquire();
            local_delta = state_request_delta;
            if (local_delta < STATE_REQUEST_MAX_DELTA)
              state_request_delta++;
            state_request_delta_lock.release();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // The view is invalidated on every tick, even when saturated, so drawing continues while
          // updates are throttled.
          postInvalidate();

          // if insufficient updates, send out another state-request:
          if (local_delta < STATE_REQUEST_MAX_DELTA)
            state_request_sync.release();
          else {
            // saturation of queued up updates - back off for a while
            try {
              // For example, if the UI stalls for about a second, the delta reaches 30 and each
              // loop then takes about 99 ms, with no new permits, until onDraw drains the backlog.
              Thread.sleep(66);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }
}
