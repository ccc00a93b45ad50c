/*
 * Draws each game frame onto an Android Canvas and turns screen touches into grid cells. init puts
 * the frame counter at zero, centres the view on the level's first start cell through scrollView,
 * and loads the bitmaps. draw first marks every game event finished. It then handles the pre-draw
 * events and draws the scrolled world through a translate matrix: background, underlays,
 * depth-sorted towers and enemies, overlays, particles, explosions, bullets and money. After
 * restoring the canvas matrix it draws the screen-fixed buttons, HUD and state screens on top. The
 * event handlers set finished back to false for events that are still running. The background,
 * flames, tower buttons and bitmap cache are static, so every instance shares them until
 * freeImageResources recycles them.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public class Display {
	/*
	 * This class is responsible for drawing everything to the screen.
	 */
	private static final int ENERGY_BAR_WIDTH = C.GRID_PIXEL_SIZE - 6;
	private static final int ENERGY_BAR_TOP_BORDER = 1;
	private static final int ENERGY_BAR_HEIGHT = 2;
	private static final int EFFECT_BORDER = 1;
	private static final int EFFECT_WIDTH = C.GRID_PIXEL_SIZE - (EFFECT_BORDER * 2);
	private static final int FLAME_BORDER_SHIFT = 3;
	private static final int ENERGY_BAR_SIDE_BORDER = 3;
	private static final int MESSAGE_X_BASE = 15;
	private static final int MESSAGE_Y_BASE = 15;
	private static final int MESSAGE_Y_GAP = 15;
	private static Bitmap[] flames;
	private static Bitmap bg_image = null;
	private static TowerButton[] tower_buttons;
	/**
	 * Pixel position of the view's top-left corner in world coordinates. scrollView clamps it to
	 * the level, and the translate in matrix is its negation.
	 */
	private int xbase, ybase;
	/**
	 * Resource id of the loaded background, or -1 before any load. setupBackgroundAndOverlays
	 * compares it with LevelData.getImageID() to decide whether to reload.
	 */
	private static int level_image_id = -1;
	private static final int MONEY_OVERLAY_COLOR = 0xffffff00;
	private static final int MONEY_FLOAT_DIST = 10;
	/**
	 * Overlay and underlay bitmaps keyed by resource id, so a repeated id loads only once.
	 * freeImageResources swaps in a new empty map.
	 */
	private static Map<Integer, Bitmap> bitmap_hash;
	/**
	 * Tower animation counter. It only advances in run states 0 and 4, and event type 11 resets it
	 * to the state index.
	 */
	private int frame_index;
	private Matrix matrix;
	private Matrix old_matrix;
	private Canvas bg_canvas;
	private Activity activity;
	private UpgradeDialog upgrade_dialog;
	private Paint paint, text_paint, enemy_paint;
	private Paint bmp_paint;
	private Paint active_paint;
	private Rect rect;
	private ActiveTower active_tower;
	private PauseButton pause_button;
	private FastFwdButton ff_button;
	String frame_num_string;
	/**
	 * Cached "$n" labels indexed by amount. getMoneyString grows this array.
	 */
	String[] money_cache;
	private StringBuffer new_level_str;
	private BatteryLevel battery_level;
	
	public Display(Activity _activity) {
		activity = _activity;
		matrix = new Matrix();
		old_matrix = new Matrix();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		text_paint = new Paint();
		text_paint.setAntiAlias(true);
		text_paint.setColor(0xffffffff);
		text_paint.setTextSize(C.NORMAL_FONT_SIZE);
		enemy_paint = new Paint();
		enemy_paint.setTextSize(C.NORMAL_FONT_SIZE);
		rect = new Rect();
		active_tower = new ActiveTower();
		pause_button = new PauseButton();
		ff_button = new FastFwdButton(paint);
		frame_num_string = "???";
		money_cache = new String[8];
		bmp_paint = new Paint();
		active_paint = new Paint();
		active_paint.setARGB(128, 0, 0, 0);
		new_level_str = new StringBuffer();
		battery_level = new BatteryLevel();
	}
	
	/**
	 * Call this before unregisterBatteryManager. Android's unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	public void registerBatteryManager() {
		IntentFilter battery_level_filter = new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
		activity.registerReceiver(battery_level, battery_level_filter);
	}
	
	public void unregisterBatteryManager() {
		activity.unregisterReceiver(battery_level);
	}
	
	/**
	 * findGoodView runs before the bitmaps load because it only needs level data. The upgrade
	 * dialog is created on the first init and reused after that.
	 */
	public void init(GameState game_state) {
		frame_index = 0;
		findGoodView(game_state);
		if (upgrade_dialog == null) {
			upgrade_dialog = new UpgradeDialog();
		}
		setupBackgroundAndOverlays(game_state);
	}
	
	public void draw(Canvas canvas, GameState game_state) {
		Profiler.add("D.draw");
		int state_index = game_state.getStateIndex();
		int run_state = game_state.getRunState();
		// Every event starts each frame finished. Only events that a handler below still draws get
		// cleared, so types that nothing draws this frame stay finished.
		markAllEventsFinished(game_state);
		handlePredrawEvents(game_state);
		// The canvas's own matrix is saved so that buttons, HUD and messages can be drawn in
		// screen coordinates after the world is drawn through the scroll translate.
		canvas.getMatrix(old_matrix);
		canvas.setMatrix(matrix);
		Profiler.add("D.bg_direct");
		redrawBackground(game_state, canvas);
		drawUnderlays(canvas, game_state);
		drawEnemiesAndTowers(canvas, game_state, state_index);
		handleParticleEvents(canvas, game_state.getGameEventList(8), state_index);
		handleExplosionEvents(canvas, game_state.getGameEventList(9), state_index);
		drawBullets(canvas, game_state.getBulletList(), state_index);
		handleMoneyEvents(canvas, game_state, state_index);
		active_tower.draw(canvas, paint, game_state);
		canvas.setMatrix(old_matrix);
		// Tower buttons are hidden only in run state 3, the state that shows the pause text.
		if (run_state != 3) {
			drawTowerButtons(canvas, game_state);
		}
		if (OptionsData.optionValue(OptionsData.SHOW_BATTERY_GAUGE)) {
			battery_level.draw(canvas);
		}
		switch (run_state) {
		case 0:
		case 4:
			// frame_index gains 1 per frame in state 0 and 3 per frame in state 4. drawTower uses
			// frame_index >> 1, so towers animate faster in state 4.
			frame_index++;
			if (run_state == 4) {
				frame_index+=2;
			}
			drawInfo(canvas, game_state);
			if (!upgrade_dialog.draw(canvas, paint, game_state.getMoney(), state_index)) {
				/*
				 * only draw the vcr controls if the upgrade dialog is not shown.
				 */
				pause_button.draw(canvas, paint, run_state);
				ff_button.draw(canvas, paint, run_state);
			}
			break;
		case 1:
			drawGameLost(canvas);
			break;
		case 2:
			drawGameWon(canvas);
			break;
		case 3:
			drawInfo(canvas, game_state);
			drawPause(canvas);
			pause_button.draw(canvas, paint, run_state);
			break;
		case 5:
			drawNotStarted(canvas);
			break;
		default:
			break;
		}
		// Overlay events are drawn last so that messages, achievements and scores sit above
		// everything else.
		handleOverlayEvents(canvas, game_state);
	}
	
	/**
	 * Deltas are subtracted, so a positive xdelta moves the view left. Each limit is the level
	 * size minus the screen size, floored at 0 so that a level smaller than the screen stays at 0.
	 * Say the level is 640 pixels wide and the screen is 480: xmax is 160, and an xbase of 200 is
	 * clamped to 160. The y limit also allows C.BOTTOM_SCROLL_PAD extra pixels at the bottom.
	 */
	public void scrollView(int xdelta, int ydelta, LevelData level_data) {
		xbase -= xdelta;
		ybase -= ydelta;
		int xmax = level_data.getGridWidth() * C.GRID_PIXEL_SIZE - C.PIXEL_WIDTH;
		int ymax = (level_data.getGridHeight() * C.GRID_PIXEL_SIZE) - C.PIXEL_HEIGHT + C.BOTTOM_SCROLL_PAD;
		if (xmax < 0) {
			xmax = 0;
		}
		if (ymax < 0) {
			ymax = 0;
		}
		if (xbase < 0) {
			xbase = 0;
		} else if (xbase > xmax) {
			xbase = xmax;
		}
		if (ybase < 0) {
			ybase = 0;
		} else if (ybase > ymax) {
			ybase = ymax;
		}
		// The negative translate puts world point (xbase, ybase) at the screen origin.
		matrix.setTranslate(-xbase, -ybase);
	}

	/**
	 * The loop stops at the first button that returns an id of 0 or more. Only drag mode makes
	 * that tower the active tower; a finger-down just reports the hit. tower_buttons must have
	 * been created by init.
	 */
	public boolean checkTowerButtons(boolean drag_mode, int xpos, int ypos, int pressedx, int pressedy) {
		int tower_id = -1;
		for (int idx = 0; idx < tower_buttons.length && tower_id == -1; idx++) {
			if (drag_mode) {
				tower_id = tower_buttons[idx].fingerDrag(xpos, ypos, pressedx, pressedy);
			} else {
				tower_id = tower_buttons[idx].fingerDown(xpos, ypos);
			}
		}
		if (drag_mode && tower_id >= 0) {
			active_tower.setTowerId(tower_id);
		}
		return tower_id >= 0;
	}

	/**
	 * Needs tower_buttons, which setupBackgroundAndOverlays creates and freeImageResources sets to
	 * null.
	 */
	public void clearTowerButtons() {
		for (int idx = 0; idx < tower_buttons.length; idx++) {
			tower_buttons[idx].fingerUp();
		}
	}
	
	public void moveActiveTower(int gridx, int gridy, int state_idx) {
		active_tower.setPosition(gridx, gridy, state_idx);
	}
	
	public void clearActiveTower() {
		active_tower.setTowerId(-1);
	}

	public int getActiveTowerID() {
		return active_tower.getTowerID();
	}

	/**
	 * Adds the scroll offset, divides by the cell size and clamps to the level width. With xbase
	 * 100, x 60 and 32-pixel cells the result is 160 / 32 = 5.
	 */
	public int screen2GridX(int x, GameState game_state) {
		int xgrid = (xbase + x) / C.GRID_PIXEL_SIZE;
		if (xgrid < 0) {
			xgrid = 0;
		} else if (xgrid >= game_state.getLevelData().getGridWidth()) {
			xgrid = game_state.getLevelData().getGridWidth() - 1;
		}
		return xgrid;
	}

	/**
	 * With the finger offset, the chosen cell is the one C.FINGER_OFFSET pixels above the touch
	 * point.
	 */
	public int screen2GridY(int y, boolean use_finger_offset, GameState game_state) {
		int offset = use_finger_offset ? C.FINGER_OFFSET : 0;
		int ygrid = (ybase + y - offset) / C.GRID_PIXEL_SIZE;
		if (ygrid < 0) {
			ygrid = 0;
		} else if (ygrid >= game_state.getLevelData().getGridHeight()) {
			ygrid = game_state.getLevelData().getGridHeight() - 1;
		}
		return ygrid;
	}

	/**
	 * The dialog gets the scroll offset along with the tower. The tower's own cell becomes the
	 * active-tower position, with -1 as the state index, unlike moveActiveTower.
	 */
	public void activateUpgradeDialog(GameTower tower, int state_index) {
		upgrade_dialog.enable(tower, xbase, ybase, state_index);
		active_tower.setTowerId(tower.getType());
		active_tower.setPosition(tower.getGridX(), tower.getGridY(), -1);
	}
	public boolean upgradeDialogFingerDown(int x, int y) {
		return upgrade_dialog.fingerDown(x, y);
	}

	public void upgradeDialogFingerDrag(int x, int y) {
		upgrade_dialog.fingerDrag(x, y);
	}

	/**
	 * Returns the dialog's own answer. When that answer is false the active tower is also cleared.
	 */
	public boolean upgradeDialogFingerUp(int x, int y, GameState game_state) {
		boolean result;
		if (!upgrade_dialog.fingerUp(x, y, game_state)) {
			clearActiveTower();
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public void upgradeDialogCancel() {
		upgrade_dialog.disable();
	}
	
	public void pauseButtonFingerDown(int xpos, int ypos, int run_mode) {
		pause_button.fingerDown(xpos, ypos, run_mode);
	}
	
	public boolean pauseButtonFingerUp(int xpos, int ypos, int run_mode) {
		return pause_button.fingerUp(xpos, ypos, run_mode);
	}
	
	public void fastFwdButtonFingerDown(int xpos, int ypos, int run_mode) {
		ff_button.fingerDown(xpos, ypos, run_mode);
	}
	
	public boolean fastFwdButtonFingerUp(int xpos, int ypos, int run_mode) {
		return ff_button.fingerUp(xpos, ypos, run_mode);
	}
	
	/**
	 * When the background has to be reloaded, freeImageResources also drops the flames, tower
	 * buttons and bitmap cache, so the null checks that follow reload them. On the first call
	 * bg_image is null, which is what creates bitmap_hash before getHashedBitmap uses it. Overlay
	 * bitmaps are looked up again on every call, so overlays that share an id share one bitmap.
	 */
	private void setupBackgroundAndOverlays(GameState game_state) {
		LevelData level_data = game_state.getLevelData();
		int current_level_id = LevelData.getImageID();
		if (bg_image == null || current_level_id != level_image_id) {
			freeImageResources();
			level_image_id = current_level_id;
			bg_image = ImageLoader.loadResource(activity, level_image_id);
		}
		if (flames == null) {
			flames = ImageLoader.loadResourceArray(activity, R.drawable.fire, 0);
		}
		if (tower_buttons == null) {
			tower_buttons = new TowerButton[3];
			tower_buttons[0] = new TowerButton(TowerData.ROCKET, 0);
			tower_buttons[1] = new TowerButton(TowerData.ICE, 1);
			tower_buttons[2] = new TowerButton(TowerData.GUN, 2);
		}
		LevelOverlay[] overlays = level_data.getLevelOverlays();
		if (overlays != null) {
			for (int idx = 0; idx < overlays.length; idx++) {
				overlays[idx].bitmap = getHashedBitmap(overlays[idx].image_id);
			}
		}
		overlays = level_data.getLevelUnderlays();
		if (overlays != null) {
			for (int idx = 0; idx < overlays.length; idx++) {
				overlays[idx].bitmap = getHashedBitmap(overlays[idx].image_id);
			}
		}
	}

	/**
	 * The fields are static, so this releases the bitmaps of every Display instance. bitmap_hash
	 * is left as a new empty map, not null. level_image_id is kept, but the null bg_image alone
	 * forces a reload in setupBackgroundAndOverlays.
	 */
	public void freeImageResources() {
		if (bg_image != null) {
			bg_image.recycle();
			bg_image = null;
			// System.gc() is only a request to the VM to collect garbage.
			System.gc();
		}
		if (flames != null) {
			for (int i = 0; i < flames.length; i++) {
				flames[i].recycle();
				flames[i] = null;
			}
			flames = null;
		}
		clearBitmapHash();
		bitmap_hash = new HashMap<Integer, Bitmap>();
		if (tower_buttons != null) {
			for (int i = 0; i < tower_buttons.length; i++) {
				tower_buttons[i].freeImageResources();
				tower_buttons[i] = null;
			}
			tower_buttons = null;
		}
	}

    /**
     * Recycles every cached bitmap and then drops the map. freeImageResources, the only caller
     * shown, replaces the map at once.
     */
    private void clearBitmapHash() {
    	if (bitmap_hash != null) {
			for (Bitmap img : bitmap_hash.values()) {
				img.recycle();
			}
    		bitmap_hash = null;
    	}
    }
    
    /**
     * bitmap_hash must be non-null. A resource id is loaded through ImageLoader at most once while
     * the map lives, and later calls return the stored bitmap.
     */
    private Bitmap getHashedBitmap(int image_id) {
    	Integer key = image_id;
    	Bitmap bitmap;
    	if (bitmap_hash.containsKey(key)) {
    		bitmap = bitmap_hash.get(key);
    	} else {
    		bitmap = ImageLoader.loadResource(activity, image_id);
    		bitmap_hash.put(key, bitmap);
    	}
    	return bitmap;
    }
    
	private void markAllEventsFinished(GameState game_state) {
		/*
		 * we iterate through all the events and mark them done.
		 */
		for (int event_type = 0; event_type < 12; event_type++) {
			for (GameEvent game_event = game_state.getGameEventList(event_type); game_event != null; game_event = game_event.next) {
				game_event.finished = true;
			}
		}
	}
	
	/**
	 * Underlays are drawn in world coordinates after the background and before any sprite. Their
	 * bitmaps are filled in by setupBackgroundAndOverlays.
	 */
	private void drawUnderlays(Canvas canvas, GameState game_state) {
		LevelData level_data = game_state.getLevelData();
		LevelOverlay[] overlays = level_data.getLevelUnderlays();
		if (overlays != null) {
			for (int idx = 0; idx < overlays.length; idx++) {
				canvas.drawBitmap(overlays[idx].bitmap, overlays[idx].x, overlays[idx].y, bmp_paint);
			}
		}
	}

	/**
	 * The list is linked through next_y, and each object is drawn over the ones before it. Class
	 * type 1 is cast to GameTower; every other type is cast to Enemy. Level overlays come after
	 * the sprites so they cover them.
	 */
	private void drawEnemiesAndTowers(Canvas canvas, GameState game_state, int state_index) {
		Profiler.add("D.drawEandT");
		GridObject sorted_list = game_state.getSortedList();
		for (GridObject p = sorted_list; p != null; p = p.next_y) {
			if (p.getClassType() == 1) {
				drawTower(canvas, (GameTower)p);
			} else {
				drawEnemy(canvas, (Enemy)p, state_index);
			}
		}
		LevelData level_data = game_state.getLevelData();
		LevelOverlay[] overlays = level_data.getLevelOverlays();
		if (overlays != null) {
			for (int idx = 0; idx < overlays.length; idx++) {
				canvas.drawBitmap(overlays[idx].bitmap, overlays[idx].x, overlays[idx].y, bmp_paint);
			}
		}
	}
	
	private void drawEnemy(Canvas canvas, Enemy enemy, int state_index) {
		int left = enemy.calcPixelX() + EnemyData.drawShiftX(enemy.getType());
		int top = enemy.calcPixelY() + EnemyData.drawShiftY(enemy.getType());
		// Skips enemies whose cell-sized box lies fully outside the view.
		if (left < xbase + C.PIXEL_WIDTH && left + C.GRID_PIXEL_SIZE > xbase
				&& top < ybase + C.PIXEL_HEIGHT && top + C.GRID_PIXEL_SIZE > ybase) {
			rect.left = left + EFFECT_BORDER;
			rect.top = top + EFFECT_BORDER;
			rect.right = left + EFFECT_WIDTH;
			rect.bottom = top + EFFECT_WIDTH;
			int width = rect.right - rect.left;
			// hborder is one eighth of the effect width and insets the frozen box and the flame
			// area.
			int hborder = width >> FLAME_BORDER_SHIFT;
			if (enemy.getDeathFrame() != -1) {
				int death_frame = enemy.getDeathFrame();
				Bitmap enemy_img = EnemyData.image(enemy.getType(), enemy.getOrientation(),
						enemy.getFirstState() + death_frame);
				int death_frames = EnemyData.deathFrames(enemy.getType());
				// fade the dying enemy out
				bmp_paint.setColor((255 - (((state_index - death_frame) * 255) / death_frames)) << 24);
				canvas.drawBitmap(enemy_img, left, top, bmp_paint);
				// Puts the paint back to opaque so the bitmaps that follow are not faded.
				bmp_paint.setColor(0xff000000);
			} else {
				// has energy, is frozen, or has flames
				int animation_frame = enemy.getFirstState() + state_index;
				int slow_counter = enemy.getSlowCounter();
				if (slow_counter > 0) {
					// slowed enemies animate at half speed
					animation_frame >>= 1;
				}
				Bitmap enemy_img = EnemyData.image(enemy.getType(), enemy.getOrientation(), animation_frame);
				canvas.drawBitmap(enemy_img, left, top, bmp_paint);
				if (slow_counter > 0) {
					// animated translucent rectangle
					bmp_paint.setColor(0x30ffffff);
					// The inset grows from hborder to hborder + 7 and wraps every 8 states, so the
					// frozen box pulses.
					int border = hborder + (state_index & 7);
					canvas.drawRect(rect.left + border, rect.top + border, rect.right - border,
							rect.bottom - border, bmp_paint);
					bmp_paint.setColor(0xff000000);
				}
				// draw flames
				int flame_count = enemy.getFlameCount();
				for (int flame_idx = 0; flame_idx < flame_count; flame_idx++) {
					int flame_offset = enemy.getFlameFrame(flame_idx);
					if (flame_offset >= 0) {
						// The modulo keeps each flame inside the effect box with hborder margins.
						// The y range keeps one extra hborder at the top. Both use the first flame
						// bitmap's size.
						int flame_x = rect.left + hborder + (enemy.getFlameX(flame_idx) %
								(width - ImageLoader.getWidth(flames[0]) - hborder - hborder));
						int flame_y = rect.top + hborder + hborder + (enemy.getFlameY(flame_idx) %
								(rect.bottom - rect.top - ImageLoader.getHeight(flames[0]) - hborder - hborder - hborder));
						// cycle through the flame frames on each flame spot
						canvas.drawBitmap(flames[(state_index + flame_offset) % flames.length],
								flame_x, flame_y, bmp_paint);
					}
				}
				// energy bar
				enemy_paint.setColor(0xffff0000);
				rect.left = left + EnemyData.energyBarOffset(enemy.getType());
				// Bar length is proportional to remaining health: half health gives half of
				// ENERGY_BAR_WIDTH, rounded down.
				int bar_width = (ENERGY_BAR_WIDTH * enemy.getHealth()) / enemy.getMaxHealth();
				rect.right = rect.left + bar_width;
				rect.top = top + ENERGY_BAR_TOP_BORDER;
				rect.bottom = rect.top + ENERGY_BAR_HEIGHT;				
				canvas.drawRect(rect, enemy_paint);
			}
		}
	}
	
	/**
	 * Each bullet is centred on its position by half its size. A bullet without a direction image
	 * is drawn as a square in its own colour, which leaves that colour on paint.
	 */
	private void drawBullets(Canvas canvas, Bullet bullet_list, int state_index) {
		Profiler.add("D.drawBullets");
		for (Bullet bullet = bullet_list; bullet != null; bullet = bullet.next) {
			int size = bullet.getSize(state_index);
			int x = bullet.getX() - (size >> 1);
			int y = bullet.getY() - (size >> 1);
			Bitmap img = bullet.getDirectionImage();
			if (img != null) {
				canvas.drawBitmap(img, x, y, paint);
			} else {
				rect.left = x;
				rect.top = y;
				rect.right = rect.left + size;
				rect.bottom = rect.top + size;
				paint.setColor(bullet.getColor());
				canvas.drawRect(rect, paint);
			}
		}
	}

	private void drawTower(Canvas canvas, GameTower tower) {
		int type = tower.getType();
		int x = tower.getGridX() * C.GRID_PIXEL_SIZE;
		// The sprite is raised by the tower's height so that tall towers reach up out of their
		// cell. frame_index >> 1 below changes the frame at half the counter's rate.
		int y = tower.getGridY() * C.GRID_PIXEL_SIZE - TowerData.towerHeight(type);
		if (x < xbase + C.PIXEL_WIDTH && x + C.GRID_PIXEL_SIZE > xbase
				&& y < ybase + C.PIXEL_HEIGHT && y + C.GRID_PIXEL_SIZE > ybase) {
			Bitmap dir_img = TowerData.getDirectionImage(type, tower.getDirection(), frame_index >> 1);
			if (dir_img != null) {
				canvas.drawBitmap(dir_img, x, y, bmp_paint);
			}
		}
	}

	/**
	 * Runs every frame. It draws the level bitmap at world origin and then each tower's base image
	 * at its grid cell, under the sprites drawn later.
	 */
	private void redrawBackground(GameState game_state, Canvas canvas) {
		canvas.drawBitmap(bg_image, 0, 0, bmp_paint);
		for (GameTower tower = game_state.getTowerList(); tower != null; tower = tower.next) {
			canvas.drawBitmap(TowerData.image(tower.getType()), tower.getGridX() * C.GRID_PIXEL_SIZE,
					tower.getGridY() * C.GRID_PIXEL_SIZE, bmp_paint);
		}
	}
	
	private void drawInfo(Canvas canvas, GameState game_state) {
		Profiler.add("D.drawInfo");
		GameHud.draw(canvas, text_paint, game_state);
	}

	private void drawTowerButtons(Canvas canvas, GameState game_state) {
		Profiler.add("D.drawTowerB");
		int money = game_state.getMoney();
		for (int idx = 0; idx < tower_buttons.length; idx++) {
			tower_buttons[idx].draw(canvas, paint, money, active_tower.getTowerID() >= 0);
		}
	}

	/**
	 * Dims the whole screen, centres the title and puts the info line MESSAGE_Y_GAP below it. It
	 * then puts text_paint back to normal size and left alignment for the other text drawing.
	 */
	private void drawOverlay(Canvas canvas, String title_msg, String info_msg) {
		paint.setColor(0x60000000);
		rect.left = 0;
		rect.top = 0;
		rect.right = C.PIXEL_WIDTH;
		rect.bottom = C.PIXEL_HEIGHT;
		canvas.drawRect(rect, paint);
		text_paint.setColor(0xffffffff);
		int xcenter = C.PIXEL_WIDTH / 2;
		int ycenter = C.PIXEL_HEIGHT / 2;
		text_paint.setTextAlign(Paint.Align.CENTER);
		text_paint.setTextSize(C.TITLE_FONT_SIZE);
		canvas.drawText(title_msg, xcenter, ycenter, text_paint);
		ycenter += MESSAGE_Y_GAP;
		text_paint.setTextSize(C.INFO_FONT_SIZE);
		canvas.drawText(info_msg, xcenter, ycenter, text_paint);
		text_paint.setTextSize(C.NORMAL_FONT_SIZE);
		text_paint.setTextAlign(Paint.Align.LEFT);
	}

	private void drawPause(Canvas canvas) {
		text_paint.setColor(0xffffffff);
		int xcenter = C.PIXEL_WIDTH / 2;
		int ycenter = C.PIXEL_HEIGHT / 2;
		text_paint.setTextAlign(Paint.Align.CENTER);
		text_paint.setTextSize(C.TITLE_FONT_SIZE);
		canvas.drawText("Game Paused", xcenter, ycenter, text_paint);
		text_paint.setTextSize(C.NORMAL_FONT_SIZE);
		text_paint.setTextAlign(Paint.Align.LEFT);
	}

	private void drawGameWon(Canvas canvas) {
		drawOverlay(canvas, "Congratulations: You WIN!", "(Choose 'New Game' From Menu To Play Again)");
	}
		
	private void drawGameLost(Canvas canvas) {
		drawOverlay(canvas, "Game Over", "(Choose 'New Game' From Menu To Play Again)");
	}

	/**
	 * All positions are multiples of C.GRID_PIXEL_SIZE, so the layout scales with the cell size.
	 * Like drawOverlay, it puts text_paint back to normal size and left alignment.
	 */
	private void drawNotStarted(Canvas canvas) {
		paint.setColor(0xb0000030);
		rect.left = 0;
		rect.top = 0;
		rect.right = C.PIXEL_WIDTH;
		rect.bottom = C.PIXEL_HEIGHT;
		canvas.drawRect(rect, paint);
		text_paint.setColor(0xffffffff);
		int xcenter = C.PIXEL_WIDTH / 2;
		int ycenter = C.GRID_PIXEL_SIZE * 3 / 2;
		text_paint.setTextAlign(Paint.Align.CENTER);
		text_paint.setTextSize(C.TITLE_FONT_SIZE);
		canvas.drawText("Welcome To Robo Defense", xcenter, ycenter, text_paint);
		ycenter += C.GRID_PIXEL_SIZE * 3 / 8;
		text_paint.setTextSize(C.INFO_FONT_SIZE);
		canvas.drawText("(Tap Screen To Start Game)", xcenter, ycenter, text_paint);
		text_paint.setTextSize(C.NORMAL_FONT_SIZE);
		text_paint.setTextAlign(Paint.Align.LEFT);
		xcenter = C.GRID_PIXEL_SIZE * 5 / 4;
		ycenter = C.GRID_PIXEL_SIZE * 3;
		canvas.drawText("Instructions:", xcenter, ycenter, text_paint);
		ycenter += C.GRID_PIXEL_SIZE * 3 / 4;
		canvas.drawText("- Prevent enemies from crossing the screen", xcenter, ycenter, text_paint);
		ycenter += C.GRID_PIXEL_SIZE / 2;
		canvas.drawText("- Drag new towers from buttons on the", xcenter, ycenter, text_paint);
		ycenter += C.GRID_PIXEL_SIZE / 2;
		canvas.drawText("   lower right", xcenter, ycenter, text_paint);
		ycenter += C.GRID_PIXEL_SIZE / 2;
		canvas.drawText("- Tap a tower to upgrade it", xcenter, ycenter, text_paint);
		ycenter += C.GRID_PIXEL_SIZE / 2;
		canvas.drawText("- Drag your finger to scroll the play area", xcenter, ycenter, text_paint);
	}

	/**
	 * Starting from 0, scrollView sets xbase to startX * cell + half a cell - half the screen,
	 * which centres the first start cell, then clamps it. With startX 10, 32-pixel cells and a
	 * 480-pixel screen, xbase = 320 + 16 - 240 = 96.
	 */
	private void findGoodView(GameState game_state) {
		xbase = 0;
		ybase = 0;
		LevelData level_data = game_state.getLevelData();
		int xdelta = -(level_data.getStartX(0) * C.GRID_PIXEL_SIZE) + (C.PIXEL_WIDTH / 2) - C.GRID_PIXEL_HSIZE;
		int ydelta = -(level_data.getStartY(0) * C.GRID_PIXEL_SIZE) + (C.PIXEL_HEIGHT / 2) - C.GRID_PIXEL_HSIZE;
		scrollView(xdelta, ydelta, level_data);
	}
	
	private void handleOverlayEvents(Canvas canvas, GameState game_state) {
		GameEvent event;
		// Type 0 messages are all drawn, and each one decides its own finished flag.
		event = game_state.getGameEventList(0);
		while (event != null) {
			drawEventMessage(canvas, event);
			event = event.next;
		}
		// only draw the most recent achievement
		boolean achievement = false;
		// Every achievement event is kept unfinished, but only the last in the list is drawn.
		event = game_state.getGameEventList(10);
		while (event != null) {
			event.finished = false;
			if (event.next == null) {
				AchievementAlert.draw(canvas, text_paint, event);
				achievement = true;
			}
			event = event.next;
		}
		// only draw the most recent score
		event = game_state.getGameEventList(7);
		while (event != null) {
			event.finished = false;
			if (event.next == null && !achievement) {
				ScoreOverlay.draw(canvas, text_paint, event);
			}
			event = event.next;
		}
	}
	
	/**
	 * Type 3 reloads the background and overlay bitmaps, type 6 rebuilds the dialog buttons, and
	 * type 11 syncs frame_index to the state index. All three run before anything is drawn.
	 */
	private void handlePredrawEvents(GameState game_state) {
		if (game_state.getGameEventList(3) != null) {
			// force a new background
			setupBackgroundAndOverlays(game_state);
		}
		if (game_state.getGameEventList(6) != null) {
			upgrade_dialog.initButtons();
		}
		if (game_state.getGameEventList(11) != null) {
			frame_index = game_state.getStateIndex();
		}
	}

	private void handleParticleEvents(Canvas canvas, GameEvent event, int state_index) {
		Profiler.add("D.particles");
		while (event != null) {
			handleParticleEvent(canvas, state_index, event);
			event = event.next;
		}
	}

	private void handleMoneyEvents(Canvas canvas, GameState game_state, int state_index) {
		Profiler.add("D.$Overlay");
		GameEvent event = game_state.getGameEventList(1);
		while (event != null) {
			handleEnemyDefeatedMoneyAdd(canvas, state_index, game_state, event);
			event = event.next;
		}
	}

	private void handleExplosionEvents(Canvas canvas, GameEvent event, int state_index) {
		Profiler.add("D.explosion");
		while (event != null) {
			handleExplosionEvent(canvas, state_index, event);
			event = event.next;
		}
	}

	/**
	 * var[0..1] is the start position and var[2..3] the per-state step, both in eighths of a
	 * pixel, hence the >> 3. var[4] is the colour, var[5] the starting alpha, var[6] the square
	 * size, var[7] the first state and var[8] the state count. The event stays unfinished only
	 * inside that window. Alpha falls linearly: with var[5] 200 and 10 states it is 100 after 5.
	 */
	private void handleParticleEvent(Canvas canvas, int state_index, GameEvent event) {
		int first_state = event.var[7];
		int num_states = event.var[8];
		event.finished = (state_index < first_state || state_index >= first_state + num_states);
		if (!event.finished) {
			int state_sub_range = state_index - first_state;
			rect.left = (event.var[0] + (event.var[2] * state_sub_range)) >> 3;
			rect.top = (event.var[1] + (event.var[3] * state_sub_range)) >> 3;
			rect.right = rect.left + event.var[6];
			rect.bottom = rect.top + event.var[6];
			paint.setColor(event.var[4]);
			paint.setAlpha(event.var[5] * (num_states - state_sub_range) / num_states);
			canvas.drawRect(rect, paint);
			// Resets alpha because setColor above also replaced it and paint is shared with other
			// drawing.
			paint.setAlpha(255);
		}
	}

	/**
	 * var[2] is the explosion type and var[3] its first state, and the frame count comes from
	 * ExplosionData. The position in var[0..1] is in eighths of a pixel.
	 */
	private void handleExplosionEvent(Canvas canvas, int state_index, GameEvent event) {
		int explosion_type = event.var[2];
		int first_state = event.var[3];
		int num_states = ExplosionData.numFrames(explosion_type);
		event.finished = (state_index < first_state || state_index >= first_state + num_states);
		if (!event.finished) {
			int frame = state_index - first_state;
			paint.setAlpha(255);
			canvas.drawBitmap(ExplosionData.image(explosion_type, frame),
					event.var[0] >> 3, event.var[1] >> 3, paint);
		}
	}

	/**
	 * The label rises one pixel per state from var[4] + half a cell. At 4 states after var[0] it
	 * sits 4 pixels up. It is finished once 10 states have passed or if the state is before the
	 * start, but it is still drawn on that call. A black copy one pixel down and right forms a
	 * shadow, and the white reset leaves text_paint in its usual colour.
	 */
	private void handleEnemyDefeatedMoneyAdd(Canvas canvas, int state_index, GameState game_state, GameEvent event) {
		int dist = (state_index - event.var[0]);
		int xpos = event.var[3] + 5;
		int ypos = event.var[4] + C.GRID_PIXEL_HSIZE - dist;
		event.finished = (dist >= MONEY_FLOAT_DIST || dist < 0);
		String money_string = getMoneyString(event.var[1]);
		text_paint.setColor(0xff000000);
		canvas.drawText(money_string, xpos+1, ypos+1, text_paint);
		text_paint.setColor(MONEY_OVERLAY_COLOR);
		canvas.drawText(money_string, xpos, ypos, text_paint);
		text_paint.setColor(0xffffffff);
	}

	/**
	 * var[1] is passed as the enemy type, and its value sets the label. Values over 100 share one
	 * fixed label. A larger value grows the cache to the next power of two above it, which
	 * discards earlier entries: for 20 with length 8, new_size goes 1, 2, 4, 8, 16, 32.
	 */
	private String getMoneyString(int type) {
		int amount = EnemyData.value(type);
		String ret;
		if (amount > 100) {
			ret = ">$100";
		} else {
			if (amount >= money_cache.length) {
				int new_size;
				for (new_size = 1; new_size <= amount; new_size<<=1);
				money_cache = new String[new_size];
			}
			ret = money_cache[amount];
			if (ret == null) {
				ret = "$" + amount;
				money_cache[amount] = ret;
			}
		}
		return ret;
	}

	/**
	 * var[0] is a countdown, decremented on each draw, and var[1] is the message's line slot. In
	 * the last C.MESSAGE_FADE_FRAMES frames alpha scales down linearly, so half-way through that
	 * window it is about 127. The flash bit switches between pink and white every two frames, and
	 * a black shadow is drawn one pixel offset.
	 */
	private void drawEventMessage(Canvas canvas, GameEvent event) {
		event.var[0]--;
		int frames = event.var[0];
		event.finished = (frames <= 0);
		if (!event.finished) {
			int alpha;
			// fade out during the last frames
			if (frames < C.MESSAGE_FADE_FRAMES) {
				alpha = frames * 255 / C.MESSAGE_FADE_FRAMES;
			} else {
				alpha = 255;
			}
			int xpos = MESSAGE_X_BASE;
			int ypos = MESSAGE_Y_BASE + MESSAGE_Y_GAP * event.var[1];
			boolean flash = (((frames >> 1) & 1) == 0);
			text_paint.setColor(0xff000000);
			text_paint.setAlpha(alpha);
			canvas.drawText(event.str, xpos+1, ypos+1, text_paint);
			text_paint.setColor(flash ? 0xffffa0a0 : 0xffffffff);
			text_paint.setAlpha(alpha);
			canvas.drawText(event.str, xpos, ypos, text_paint);
			text_paint.setColor(0xffffffff);
		}
	}
}
