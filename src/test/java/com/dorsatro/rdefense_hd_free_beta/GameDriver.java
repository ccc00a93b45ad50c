package com.dorsatro.rdefense_hd_free_beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays GameActivity as a person would: frames drawn into a bitmap, taps and drags on the game
 * view. Use it with @Config(qualifiers = "w800dp-h480dp-land-mdpi") and GraphicsMode NATIVE.
 */
final class GameDriver {
  final ActivityController<GameActivity> controller;
  final GameActivity activity;
  final View view;
  final Canvas canvas;
  final Bitmap bitmap;

  private GameDriver(ActivityController<GameActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bitmap = Bitmap.createBitmap(C.PIXEL_WIDTH, C.PIXEL_HEIGHT, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
  }

  /** Starts the game screen and draws its first two frames (loading text, then the load). */
  static GameDriver start() {
    GameDriver driver = new GameDriver(Robolectric.buildActivity(GameActivity.class).setup());
    driver.frame();
    driver.frame();
    return driver;
  }

  GameState state() {
    return (GameState) field(view, "game_state");
  }

  Display display() {
    return (Display) field(view, "game_display");
  }

  void frame() {
    view.draw(canvas);
  }

  /** n game steps, then a frame. */
  void steps(int n) {
    for (int i = 0; i < n; i++) {
      state().nextState();
    }
    frame();
  }

  private void touch(int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  void tap(int x, int y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    frame();
  }

  void drag(int x0, int y0, int x1, int y1) {
    touch(MotionEvent.ACTION_DOWN, x0, y0);
    for (int i = 1; i <= 4; i++) {
      touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
    }
    touch(MotionEvent.ACTION_UP, x1, y1);
    frame();
  }

  /** The screen pixel of a cell's centre, as scrolled now. */
  int screenX(int gridx) {
    return gridx * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE - (Integer) field(display(), "xbase");
  }

  int screenY(int gridy) {
    return gridy * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE - (Integer) field(display(), "ybase");
  }

  /** The on-screen button that places the tower type (1, 7 or 4). */
  Rect towerButton(int tower_type) {
    for (TowerButton button : (TowerButton[]) field(null, "tower_buttons")) {
      if (button.tower_id == tower_type) {
        return button.bounds;
      }
    }
    throw new IllegalArgumentException("no button for " + tower_type);
  }

  /** Drags a tower from its button to the cell: the finger stays a cell below the tower. */
  void placeTower(int tower_type, int gridx, int gridy) {
    Rect button = towerButton(tower_type);
    drag(button.centerX(), button.centerY(), screenX(gridx), screenY(gridy) + C.FINGER_OFFSET);
  }

  void save(String path) throws Exception {
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  void close() {
    controller.pause().stop().destroy();
  }

  /** Reads a private field; target null reads Display's static one. */
  static Object field(Object target, String name) {
    try {
      Class<?> type = target == null ? Display.class : target.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
