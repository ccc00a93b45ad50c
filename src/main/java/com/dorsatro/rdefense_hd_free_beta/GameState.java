/*
 * Runs one game. initGame or loadState set up the map, money, health and lists, and nextState
 * advances the game a step at a time: spawning waves, moving enemies along a breadth-first path
 * field to the exits, letting towers fire and moving their shots. Towers, enemies, bullets and
 * per-type event lists are linked lists owned here; the display reads them and marks events
 * finished, and nextState drops those on its next call. Placing or selling a tower recomputes the
 * paths, endGame turns a finished game into reward points, and saveState and loadState share one
 * fixed field order.
 */
package com.dorsatro.rdefense_hd_free_beta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The game itself: the map, waves, towers, enemies, bullets and the events the display reads.
 * Run states: 0 running, 1 lost, 2 won, 3 paused, 4 fast-forward, 5 not started.
 */
public final class GameState {
	/** Waves to clear for a win, outside survival mode. */
	public static final int WAVE_COUNT = 10;
	/**
	 * Step counts: the first wave waits 90 steps, enemies of a wave spawn 25 apart, and a cleared
	 * field waits 120 before the next wave.
	 */
	private static final int FIRST_WAVE_DELAY = 90;
	private static final int WAVE_DELAY = 120;
	private static final int SPAWN_INTERVAL = 25;
	/** Enemy type of each wave, repeating with more health after the last. */
	private static final int[] WAVE_TYPES = {0, 1, 3, 2, 7, 4, 8, 5, 9, 6, 10};
	/**
	 * Steps an ice hit slows for, before the ICE_SLOW reward: with a bonus of 50 it is 60 * 150 /
	 * 100 = 90.
	 */
	private static final int SLOW_STATES = 60;
	/**
	 * On a win at difficulty 2 the victory bonus is 3000 and the perfect bonus 1500; each health
	 * point left adds 50.
	 */
	private static final int VICTORY_BONUS = 1000;
	private static final int PERFECT_BONUS = 500;
	private static final int HEALTH_BONUS = 50;
	/** Cell steps of C.RIGHT, C.UP, C.LEFT and C.DOWN. */
	private static final int[] DX = {0, 1, 0, -1, 0};
	/**
	 * Index 0 is unused: a path value of 0 means no way, and the directions run C.RIGHT..C.DOWN.
	 */
	private static final int[] DY = {0, 0, -1, 0, 1};
	/**
	 * Compares by subtraction; air enemies get 1 << 20 added to sort_y, so they come after every
	 * tower and ground enemy.
	 */
	private static final Comparator<GridObject> BY_Y = new Comparator<GridObject>() {
		public int compare(GridObject a, GridObject b) {
			return a.sort_y - b.sort_y;
		}
	};

	/**
	 * Kept and written to the quick save; nothing else in this class reads it.
	 */
	private int difficulty_level;
	private int mixer_value;
	private boolean survival_mode;
	private int map_id;
	private LevelData level_data;
	/**
	 * state_index counts game steps and stamps deaths, kills, explosions and particles.
	 */
	private int run_state, state_index;
	private int money, health, score;
	/**
	 * Set once any enemy reaches an exit; a win with it still false is a perfect one.
	 */
	private boolean life_lost;
	/**
	 * wave_spawned and wave_size count the current wave's spawns; wave_timer counts down to the
	 * next spawn or, once the field is empty, to the next wave.
	 */
	private int wave_spawned, wave_size, wave_timer;
	/** For each cell, the direction toward the exit; 0 where there is no way. */
	private int[] path;
	/**
	 * Newest tower first, as tryPlaceTower pushes at the head.
	 */
	private GameTower tower_list;
	private Enemy enemy_list;
	/**
	 * Length of enemy_list, dying enemies included; spawnEnemy stops adding at
	 * C.ENEMY_ALLOCATION_SANITY_LIMIT.
	 */
	private int enemy_count;
	private Bullet bullet_list;
	/**
	 * One list per event type, the index being the type; event_count is raised by addEvent and
	 * recounted by dropFinishedEvents.
	 */
	private GameEvent[] events = new GameEvent[12];
	private int event_count;
	/**
	 * Towers and enemies chained through next_y in ascending sort_y.
	 */
	private GridObject sorted_list;
	/**
	 * Holds only live enemies, refilled each step before towers look for targets.
	 */
	private CollisionGrid collision_grid;
	/**
	 * Reused by every buildSortedList call.
	 */
	private ArrayList<GridObject> sort_buffer = new ArrayList<GridObject>();

	public GameState(int difficulty_level, int mixer_value, boolean survival_mode) {
		this.difficulty_level = difficulty_level;
		this.mixer_value = mixer_value;
		this.survival_mode = survival_mode;
	}

	/** A new game on the map, waiting at the welcome overlay. */
	public void initGame(int map_id) {
		this.map_id = map_id;
		// level_data comes first because the collision grid's size and findPaths read it.
		level_data = new LevelData(map_id);
		collision_grid = new CollisionGrid(level_data.getGridWidth(), level_data.getGridHeight());
		run_state = 5;
		state_index = 0;
		// Starting money and health each add their reward bonus.
		money = C.STARTING_MONEY + RewardData.bonus(RewardData.STARTING_MONEY);
		health = C.STARTING_HEALTH + RewardData.bonus(RewardData.STARTING_HEALTH);
		score = 0;
		life_lost = false;
		wave_spawned = 0;
		wave_size = waveSize(1);
		// The first wave waits FIRST_WAVE_DELAY steps; later waves start spawning one step after
		// their announcement.
		wave_timer = FIRST_WAVE_DELAY;
		tower_list = null;
		enemy_list = null;
		enemy_count = 0;
		bullet_list = null;
		// messages, the last score and achievement alerts outlive the game they came from
		for (int type = 1; type < events.length; type++) {
			// Messages (type 0) are kept too, as the loop starts at 1; event_count is left as is
			// and recounted at the next step.
			if (type != 7 && type != 10) events[type] = null;
		}
		// -1: no extra cell is treated as blocked.
		path = findPaths(-1);
		buildSortedList();
		// loadState queues the same two events.
		addEvent(3);
		addEvent(11);
	}

	/////  Run states

	public int getRunState() {
		return run_state;
	}

	/** Starts a game waiting at the welcome overlay or paused; a finished one is set up anew. */
	public void resumeGame() {
		// A lost or won game restarts on the same map rather than resuming; states 3, 4 and 5 all
		// go to 0.
		if (run_state == 1 || run_state == 2) {
			initGame(map_id);
		} else {
			run_state = 0;
		}
	}

	/**
	 * 5 drops the game in progress for a new one at the welcome overlay; 1 (lost) and 2 (won)
	 * tally the score, which becomes reward points, and drop the game's quick save.
	 */
	public void endGame(int new_run_state) {
		if (new_run_state == 5) {
			initGame(map_id);
			return;
		}
		// From here nextState does nothing, as it only steps states 0 and 4.
		run_state = new_run_state;
		QuickSave.clearSave();
		GameEvent ev = addEvent(7);
		// var[2] holds the reward points before this game's are added, and var[3..7] the parts of
		// the total; on a loss var[4..7] keep their initial 0.
		ev.var[2] = RewardData.getRewardPoints();
		ev.var[3] = score;
		if (new_run_state == 2) {
			ev.var[4] = VICTORY_BONUS * (difficulty_level + 1);
			ev.var[5] = health * HEALTH_BONUS;
			ev.var[6] = life_lost ? 0 : PERFECT_BONUS * (difficulty_level + 1);
			ev.var[7] = money;
			AchievementData.gameWon(this, difficulty_level, !life_lost);
		}
		// Example: a win at difficulty 2 with health 15, no life lost, money 300 and score 5000
		// adds 5000 + 3000 + 750 + 1500 + 300 = 10550 points.
		RewardData.addRewardPoints(ev.var[3] + ev.var[4] + ev.var[5] + ev.var[6] + ev.var[7]);
	}

	public void togglePause() {
		// Pausing from fast-forward and then resuming lands in 0, not 4; states 1, 2 and 5 are
		// left alone.
		if (run_state == 3) {
			run_state = 0;
		} else if (run_state == 0 || run_state == 4) {
			run_state = 3;
		}
	}

	public void toggleFastFwd() {
		// Only switches between 0 and 4; a paused or stopped game ignores it.
		if (run_state == 0) {
			run_state = 4;
		} else if (run_state == 4) {
			run_state = 0;
		}
	}

	/////  Events

	private GameEvent addEvent(int type) {
		GameEvent ev = new GameEvent();
		// Appended at the tail, so each list stays in creation order.
		if (events[type] == null) {
			events[type] = ev;
		} else {
			GameEvent last = events[type];
			while (last.next != null) last = last.next;
			last.next = ev;
		}
		event_count++;
		return ev;
	}

	/** Effects are skipped while too many events wait to be drawn. */
	private GameEvent addEffectEvent(int type) {
		// Callers must handle null; addExplosion and addParticles then skip the effect.
		return event_count < C.EVENT_ALLOCATION_SANITY_LIMIT ? addEvent(type) : null;
	}

	private void dropFinishedEvents() {
		// Recounted here, so event_count covers only the unfinished events that remain.
		event_count = 0;
		for (int type = 0; type < events.length; type++) {
			GameEvent prev = null;
			for (GameEvent ev = events[type]; ev != null; ev = ev.next) {
				if (ev.finished) {
					// prev stays on the last kept event when one is unlinked, so consecutive
					// finished events are all removed.
					if (prev == null) events[type] = ev.next;
					else prev.next = ev.next;
				} else {
					prev = ev;
					event_count++;
				}
			}
		}
	}

	public GameEvent getGameEventList(int type) {
		return events[type];
	}

	public void showMessage(String msg) {
		addMessage(msg, C.MESSAGE_DISPLAY_FRAMES + C.MESSAGE_FADE_FRAMES);
	}

	public void showError(String msg) {
		addMessage(msg, C.MESSAGE_ERROR_FRAMES + C.MESSAGE_FADE_FRAMES);
	}

	/** In the first free row; dropped when every row is showing a message. */
	private void addMessage(String msg, int frames) {
		// A row is taken only by an unfinished message; var[1] of a message is its row and var[0]
		// its frame count.
		boolean[] used = new boolean[C.NUM_MESSAGE_SLOTS];
		for (GameEvent ev = events[0]; ev != null; ev = ev.next) {
			if (!ev.finished) used[ev.var[1]] = true;
		}
		// With all C.NUM_MESSAGE_SLOTS rows busy, the message is dropped without notice.
		for (int row = 0; row < used.length; row++) {
			if (!used[row]) {
				GameEvent ev = addEvent(0);
				ev.var[0] = frames;
				ev.var[1] = row;
				ev.str = msg;
				return;
			}
		}
	}

	/** Shows the alert of an achievement just earned. */
	public void achievementEarned(int id) {
		// var[0] holds the achievement id.
		addEvent(10).var[0] = id;
	}

	/////  Accessors

	public int getStateIndex() {
		return state_index;
	}

	public Bullet getBulletList() {
		return bullet_list;
	}

	public GridObject getSortedList() {
		return sorted_list;
	}

	public GameTower getTowerList() {
		return tower_list;
	}

	public int getMoney() {
		return money;
	}

	public int getHealth() {
		return health;
	}

	public int getScore() {
		return score;
	}

	/** Percent more score for each kill: one for every achievement, plus the reward's. */
	public int getEnemyKillBonus() {
		// Ten achievements and a 5 percent reward give 15, that is 115 percent of the base kill
		// score.
		return AchievementData.totalCount() + RewardData.bonus(RewardData.KILL_BONUS);
	}

	public int getDifficultyLevel() {
		return difficulty_level;
	}

	public LevelData getLevelData() {
		return level_data;
	}

	/////  Towers

	public GameTower findTowerAt(int gridx, int gridy) {
		for (GameTower tower = tower_list; tower != null; tower = tower.next) {
			if (tower.gridx == gridx && tower.gridy == gridy) return tower;
		}
		return null;
	}

	/**
	 * Whether a tower may stand on the cell: not a wall, start, exit or tower, no enemy on or
	 * walking onto it, and every start and every enemy keeps a way to the exit. show_error tells
	 * the player why not.
	 */
	public boolean checkTowerPlacement(int gridx, int gridy, int tower_id, boolean show_error) {
		int width = level_data.getGridWidth();
		// Row-major cell index, as in level_data.cells and path.
		int cell = gridy * width + gridx;
		String error = null;
		// Start cells are OPEN in cells and are recognised through is_start instead.
		if (level_data.cells[cell] == C.BLOCKING_TOWER) {
			error = "There is a tower there already";
		} else if (level_data.cells[cell] != C.OPEN || level_data.is_start[cell]) {
			error = "Towers can't be built there";
		} else {
			// Paths are recomputed with this cell blocked; the stored path is not touched.
			int[] dirs = findPaths(cell);
			for (int idx = 0; idx < level_data.getStartCount() && error == null; idx++) {
				if (dirs[level_data.getStartY(idx) * width + level_data.getStartX(idx)] == 0) {
					error = "That would block the enemies' path";
				}
			}
			for (Enemy en = enemy_list; en != null && error == null; en = en.next) {
				// Dying and flying enemies don't follow the path, so they never block a placement.
				if (en.death_frame != -1 || EnemyData.isAir(en.type)) continue;
				// For a ground enemy, both the cell it stands on and the cell it walks to are
				// refused, and a way must remain from the cell it walks to.
				int target = en.target_y * width + en.target_x;
				int x = en.x / C.GRID_SIZE;
				int y = en.y / C.GRID_SIZE;
				if (target == cell || y * width + x == cell) {
					error = "An enemy is in the way";
				} else if (dirs[target] == 0) {
					error = "That would block the enemies' path";
				}
			}
		}
		// Only the first error found is shown.
		if (error != null && show_error) showError(error);
		return error == null;
	}

	public void tryPlaceTower(int tower_id, int gridx, int gridy) {
		// Money is checked first, so no placement error is shown when the player can't pay.
		if (money < TowerData.cost(tower_id)) {
			showError("Not enough money");
		} else if (checkTowerPlacement(gridx, gridy, tower_id, true)) {
			money -= TowerData.cost(tower_id);
			GameTower tower = new GameTower(tower_id, gridx, gridy);
			collision_grid.setupGrid(tower);
			tower.next = tower_list;
			tower_list = tower;
			// The cell is marked before findPaths runs, so the new path field routes round the
			// tower; ground enemies take it up when they next reach a cell centre.
			level_data.cells[gridy * level_data.getGridWidth() + gridx] = C.BLOCKING_TOWER;
			path = findPaths(-1);
			buildSortedList();
			AchievementData.towerBuilt(this, tower_id);
		}
	}

	/** Tower id 0 sells the tower; any other turns it into that type for its cost. */
	public void upgradeTower(GameTower tower, int tower_id) {
		if (tower_id == TowerData.SELL) {
			// The refund follows the tower's current type; bullets it already fired keep flying.
			money += TowerData.sellValue(tower.type);
			GameTower prev = null;
			for (GameTower t = tower_list; t != null; prev = t, t = t.next) {
				if (t == tower) {
					if (prev == null) tower_list = t.next;
					else prev.next = t.next;
					break;
				}
			}
			// Reopening the cell and recomputing the paths lets enemies walk through it again.
			level_data.cells[tower.gridy * level_data.getGridWidth() + tower.gridx] = C.OPEN;
			path = findPaths(-1);
			buildSortedList();
			AchievementData.towerSold(this);
		} else if (money >= TowerData.cost(tower_id)) {
			money -= TowerData.cost(tower_id);
			tower.type = tower_id;
			// reload 0 lets the new type fire on the next step.
			tower.reload = 0;
			collision_grid.setupGrid(tower);
			AchievementData.towerUpgraded(this, tower_id);
		}
	}

	/////  The game step

	public void nextState() {
		// Runs even while paused or stopped, so events the display has finished are pruned then
		// too.
		dropFinishedEvents();
		if (run_state != 0 && run_state != 4) return;
		state_index++;
		// updateWave may end the game with a win and moveEnemies with a loss; each check stops the
		// step there.
		updateWave();
		if (run_state != 0 && run_state != 4) return;
		moveEnemies();
		if (run_state != 0 && run_state != 4) return;
		// The grid is filled after enemies move, so towers aim at this step's positions; dying
		// enemies are left out.
		collision_grid.reset();
		for (Enemy en = enemy_list; en != null; en = en.next) {
			if (en.death_frame == -1) collision_grid.add(en);
		}
		// Towers fire before bullets move, so a new bullet already moves on this step.
		updateTowers();
		moveBullets();
		// Rebuilt last so the display sees this step's final positions without the removed
		// enemies.
		buildSortedList();
	}

	private static int waveType(int wave) {
		// Wave 1 is type 0 and wave 12 is type 0 again, as the table has 11 entries.
		return WAVE_TYPES[(wave - 1) % WAVE_TYPES.length];
	}

	private static int waveSize(int wave) {
		int type = waveType(wave);
		// Types 6 and 10 come alone or nearly so: wave 10 (type 6) has 1 enemy, wave 4 (type 2)
		// has 6 + 2 = 8.
		return (type == 6 || type == 10) ? 1 + wave / 20 : 6 + wave / 2;
	}

	private void updateWave() {
		if (wave_spawned < wave_size) {
			if (--wave_timer <= 0) {
				// After the last spawn the timer is set to WAVE_DELAY, but it only counts down
				// once enemy_list is empty.
				spawnEnemy();
				wave_spawned++;
				wave_timer = wave_spawned < wave_size ? SPAWN_INTERVAL : WAVE_DELAY;
			}
		} else if (enemy_list == null) {
			// True only on the first empty step, since the timer is decremented below on that same
			// step.
			if (wave_timer == WAVE_DELAY) {
				// the wave has just been cleared
				if (!survival_mode && level_data.level_num >= WAVE_COUNT) {
					endGame(2);
					return;
				}
				if (run_state == 4 && OptionsData.optionValue(OptionsData.FAST_FORWARD_LEVEL_PAUSE)) run_state = 0;
			}
			if (--wave_timer <= 0) {
				int wave = ++level_data.level_num;
				wave_spawned = 0;
				wave_size = waveSize(wave);
				// 1: the first enemy of the new wave spawns on the next step.
				wave_timer = 1;
				// The wave bonus is paid when a wave starts, not when one is cleared.
				money += RewardData.bonus(RewardData.WAVE_BONUS);
				showMessage("Wave " + wave);
				AchievementData.waveReached(this, wave, survival_mode);
			}
		}
	}

	private void spawnEnemy() {
		// The cap skips the spawn, but updateWave still counts it as spawned.
		if (enemy_count >= C.ENEMY_ALLOCATION_SANITY_LIMIT) return;
		int wave = level_data.level_num;
		Enemy en = new Enemy(waveType(wave));
		// Health grows 12 percent a wave: an enemy in wave 6 has 160 percent of EnemyData.health.
		en.max_health = en.health = EnemyData.health(en.type) * (100 + 12 * (wave - 1)) / 100;
		// Random animation offset, so a wave's enemies don't animate in step.
		en.first_state = FastRandom.nextInt(64);
		placeAtStart(en);
		if (EnemyData.isAir(en.type)) {
			// fly straight to the nearest exit cell
			int width = level_data.getGridWidth();
			// placeAtStart left target_x and target_y in cells; this Manhattan-distance search
			// reads them before they are replaced by the exit's centre in eighths, and among equal
			// distances the lowest cell index wins.
			int best = -1;
			for (int cell = 0; cell < level_data.cells.length; cell++) {
				if (level_data.cells[cell] == C.END && (best < 0 || Math.abs(cell / width - en.target_y)
						+ Math.abs(cell % width - en.target_x) < Math.abs(best / width - en.target_y)
						+ Math.abs(best % width - en.target_x))) {
					best = cell;
				}
			}
			en.target_x = (best % width) * C.GRID_SIZE + C.GRID_HSIZE;
			en.target_y = (best / width) * C.GRID_SIZE + C.GRID_HSIZE;
			// The mapping gives each direction a 90-degree sector centred on it: 90 is C.DOWN, 180
			// C.LEFT, 270 C.UP and 0 C.RIGHT.
			int angle = VectorLookup.angle(en.target_x - en.x, en.target_y - en.y);
			en.orientation = angle >= 45 && angle < 135 ? C.DOWN : angle >= 135 && angle < 225 ? C.LEFT
					: angle >= 225 && angle < 315 ? C.UP : C.RIGHT;
		}
		// New enemies go to the head of the list.
		en.next = enemy_list;
		enemy_list = en;
		enemy_count++;
	}

	/** On the centre of a random start cell, walking to that cell. */
	private void placeAtStart(Enemy en) {
		// A ground enemy first walks to the centre of this cell, where it already stands, and then
		// follows path from there; the teleport tower also uses this to send an enemy back.
		int idx = FastRandom.nextInt(level_data.getStartCount());
		en.target_x = level_data.getStartX(idx);
		en.target_y = level_data.getStartY(idx);
		en.x = en.target_x * C.GRID_SIZE + C.GRID_HSIZE;
		en.y = en.target_y * C.GRID_SIZE + C.GRID_HSIZE;
	}

	private void moveEnemies() {
		int width = level_data.getGridWidth();
		boolean life_lost_now = false;
		Enemy prev = null;
		for (Enemy en = enemy_list; en != null; en = en.next) {
			boolean remove = false;
			// A dying enemy is kept for EnemyData.deathFrames steps after death_frame and then
			// unlinked.
			if (en.death_frame != -1) {
				remove = state_index - en.death_frame >= EnemyData.deathFrames(en.type);
			} else {
				// Each burning slot costs a point of health a step; when its time runs out the
				// slot is emptied by setting flame_frame to -1.
				for (int idx = 0; idx < Enemy.FLAME_SLOTS; idx++) {
					if (en.flame_time[idx] > 0) {
						en.health--;
						if (--en.flame_time[idx] == 0) en.flame_frame[idx] = -1;
					}
				}
				// killEnemy starts the death animation; the enemy is unlinked only after it has
				// run.
				if (en.health <= 0) {
					killEnemy(en);
				} else {
					int speed = EnemyData.speed(en.type);
					if (en.slow_counter > 0) {
						en.slow_counter--;
						// Slowed enemies move at half speed, rounded down.
						speed >>= 1;
					}
					boolean arrived;
					if (EnemyData.isAir(en.type)) {
						arrived = moveToward(en, en.target_x, en.target_y, speed);
					} else {
						arrived = false;
						// Ground enemies head for the centre of their target cell and, on reaching
						// it, take the next step from path; with path 0 they stay where they are.
						if (moveToward(en, en.target_x * C.GRID_SIZE + C.GRID_HSIZE,
								en.target_y * C.GRID_SIZE + C.GRID_HSIZE, speed)) {
							int cell = en.target_y * width + en.target_x;
							if (level_data.cells[cell] == C.END) {
								arrived = true;
							} else if (path[cell] != 0) {
								en.orientation = path[cell];
								en.target_x += DX[path[cell]];
								en.target_y += DY[path[cell]];
							}
						}
					}
					if (arrived) {
						health -= EnemyData.damage(en.type);
						life_lost = life_lost_now = true;
						// gone: shots still flying at it hit nothing
						en.death_frame = state_index;
						// Unlike a kill, reaching an exit removes the enemy at once, with no death
						// animation, money or score.
						remove = true;
					}
				}
			}
			if (remove) {
				if (prev == null) enemy_list = en.next;
				else prev.next = en.next;
				enemy_count--;
			} else {
				prev = en;
			}
		}
		// Checked after the whole list has moved, so every exit in this step is counted before the
		// loss.
		if (health <= 0) {
			health = 0;
			endGame(1);
		} else if (life_lost_now && run_state == 4 && OptionsData.optionValue(OptionsData.FAST_FORWARD_LIFE_PAUSE)) {
			run_state = 0;
		}
	}

	/** Moves the enemy speed eighths toward the point; true once it stands on it. */
	private static boolean moveToward(Enemy en, int x, int y, int speed) {
		int dx = x - en.x;
		int dy = y - en.y;
		// The square root is taken in double, so large squares don't overflow int.
		int dist = (int)Math.sqrt((double)dx * dx + (double)dy * dy);
		if (dist <= speed) {
			en.x = x;
			en.y = y;
			return true;
		}
		// dist exceeds speed here, so it is at least 1. Example: dx 30, dy 40, dist 50 and speed
		// 10 move the enemy by 6 and 8.
		en.x += dx * speed / dist;
		en.y += dy * speed / dist;
		return false;
	}

	private void killEnemy(Enemy en) {
		en.health = 0;
		en.death_frame = state_index;
		en.slow_counter = 0;
		money += EnemyData.value(en.type);
		// Example: a type worth 8 at difficulty 2 with a 15 percent bonus scores 8 * 10 * 3 * 115
		// / 100 = 276.
		int points = EnemyData.value(en.type) * 10 * (difficulty_level + 1) * (100 + getEnemyKillBonus()) / 100;
		score += points;
		// var[0] holds the step, var[1] the type, var[3..4] the image's top-left pixel and var[6]
		// the points.
		GameEvent ev = addEvent(1);
		ev.var[0] = state_index;
		ev.var[1] = en.type;
		ev.var[3] = en.calcPixelX() - C.GRID_PIXEL_HSIZE;
		ev.var[4] = en.calcPixelY() - C.GRID_PIXEL_HSIZE;
		ev.var[6] = points;
		addParticles(en.x, en.y, 0xffffa040, 6);
		AchievementData.enemyKilled(this, en.type);
	}

	private void updateTowers() {
		for (GameTower tower = tower_list; tower != null; tower = tower.next) {
			if (tower.reload > 0) {
				// An unarmed teleporter or mine rearms when its reload runs out; other towers just
				// wait.
				if (--tower.reload == 0 && (tower.type == TowerData.TELEPORT_UNARMED
						|| tower.type == TowerData.MINE_UNARMED)) {
					tower.type = tower.type == TowerData.MINE_UNARMED ? TowerData.MINE : TowerData.TELEPORT;
					addEvent(6);
				}
				continue;
			}
			// Tower centre in pixels; enemies are compared through calcPixelX and calcPixelY.
			int cx = tower.gridx * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE;
			int cy = tower.gridy * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE;
			Enemy target = findTarget(tower, cx, cy);
			if (target == null) continue;
			tower.direction = VectorLookup.angle(target.calcPixelX() - cx, target.calcPixelY() - cy);
			// reload is set from the armed type before a teleporter or mine switches to its
			// unarmed form, so that reload is how long it waits to rearm.
			tower.reload = TowerData.reload(tower.type);
			int bullet_type = TowerData.bulletType(tower.type);
			SoundManager.fireBullet(bullet_type);
			if (tower.type == TowerData.TELEPORT) {
				// The explosion marks where the enemy stood before it is sent back to a start.
				addExplosion(target.x, target.y, ExplosionData.TELEPORT);
				placeAtStart(target);
				tower.type = TowerData.TELEPORT_UNARMED;
				addEvent(6);
			} else if (tower.type == TowerData.MINE) {
				// A mine blasts around its own cell centre, converted to eighths, and hits ground
				// units only.
				splash(cx << 3, cy << 3, BulletData.MINE_RADIUS_SQ, TowerData.damage(tower.type),
						TowerData.GROUND, bullet_type);
				addExplosion(cx << 3, cy << 3, ExplosionData.ROCKET);
				tower.type = TowerData.MINE_UNARMED;
				addEvent(6);
			} else {
				// Other towers fire a bullet from their centre, first aimed at the target's
				// current spot.
				Bullet bullet = new Bullet(bullet_type);
				bullet.x = cx << 3;
				bullet.y = cy << 3;
				bullet.target = target;
				bullet.target_x = target.x;
				bullet.target_y = target.y;
				bullet.damage = TowerData.damage(tower.type);
				bullet.targets = TowerData.targets(tower.type);
				bullet.angle = tower.direction;
				bullet.next = bullet_list;
				bullet_list = bullet;
			}
		}
	}

	/** The nearest live enemy in range that the tower can hit, through the collision grid. */
	private Enemy findTarget(GameTower tower, int cx, int cy) {
		int radius = TowerData.attackRadius(tower.type);
		// One more than the radius squared, so an enemy exactly at the radius qualifies; of equal
		// distances the first found is kept.
		int best_dist = radius * radius + 1;
		int targets = TowerData.targets(tower.type);
		Enemy best = null;
		// Only the grid cells in the tower's cleft..cright and ctop..cbottom range are searched.
		for (int gy = tower.ctop; gy <= tower.cbottom; gy++) {
			for (int gx = tower.cleft; gx <= tower.cright; gx++) {
				for (Enemy en = collision_grid.getList(gx, gy); en != null; en = en.grid_next) {
					if (!canHit(targets, en)) continue;
					int dx = en.calcPixelX() - cx;
					int dy = en.calcPixelY() - cy;
					if (dx * dx + dy * dy < best_dist) {
						best_dist = dx * dx + dy * dy;
						best = en;
					}
				}
			}
		}
		return best;
	}

	/** Whether a tower or shot with these TowerData.targets bits can hit the enemy. */
	private static boolean canHit(int targets, Enemy en) {
		return (targets & (EnemyData.isAir(en.type) ? TowerData.AIR : TowerData.GROUND)) != 0;
	}

	private void moveBullets() {
		Bullet prev = null;
		for (Bullet bullet = bullet_list; bullet != null; bullet = bullet.next) {
			// A bullet homes in on a live target; once the target dies, it finishes the trip to
			// the last point seen.
			if (bullet.target != null && bullet.target.death_frame == -1) {
				bullet.target_x = bullet.target.x;
				bullet.target_y = bullet.target.y;
			}
			// Bullet speed is in pixels per step, shifted to eighths.
			int speed = BulletData.speed(bullet.type) << 3;
			int dx = bullet.target_x - bullet.x;
			int dy = bullet.target_y - bullet.y;
			int dist = (int)Math.sqrt((double)dx * dx + (double)dy * dy);
			// On arrival the bullet is unlinked and prev stays where it is.
			if (dist <= speed) {
				hit(bullet);
				if (prev == null) bullet_list = bullet.next;
				else prev.next = bullet.next;
			} else {
				bullet.x += dx * speed / dist;
				bullet.y += dy * speed / dist;
				// angle follows the flight direction for drawing.
				bullet.angle = VectorLookup.angle(dx, dy);
				prev = bullet;
			}
		}
	}

	private void hit(Bullet bullet) {
		switch (bullet.type) {
		case BulletData.ROCKET:
		case BulletData.SURFAIR:
		case BulletData.MORTAR:
		case BulletData.ARTILLERY:
		case BulletData.NAPALM_SHELL:
			// Splash types hurt the area around the aim point whether or not the target still
			// lives.
			splash(bullet.target_x, bullet.target_y, BulletData.SPLASH_RADIUS_SQ, bullet.damage,
					bullet.targets, bullet.type);
			addExplosion(bullet.target_x, bullet.target_y, ExplosionData.ROCKET);
			break;
		default:
			// Other types hit only their own target, and only while it lives; the particles show
			// either way.
			if (bullet.target != null && bullet.target.death_frame == -1) {
				damage(bullet.target, bullet.damage, bullet.type);
			}
			addParticles(bullet.target_x, bullet.target_y, bullet.type == BulletData.SLOW
					? 0xffa0ffff : 0xffffff80, 3);
			break;
		}
	}

	/** Damages every live enemy of the kinds in targets within the radius (pixels squared). */
	private void splash(int x, int y, int radius_sq, int amount, int targets, int bullet_type) {
		for (Enemy en = enemy_list; en != null; en = en.next) {
			if (en.death_frame != -1 || !canHit(targets, en)) continue;
			// Differences are taken in pixels before squaring, to match radius_sq.
			int dx = (en.x - x) >> 3;
			int dy = (en.y - y) >> 3;
			if (dx * dx + dy * dy <= radius_sq) damage(en, amount, bullet_type);
		}
	}

	/** Fire sets a flame burning a point a step for amount steps; ice also slows. */
	private void damage(Enemy en, int amount, int bullet_type) {
		if (bullet_type == BulletData.SLOW || bullet_type == BulletData.SLOW_FIRE) {
			// Ice sets the slow counter afresh rather than adding to it.
			en.slow_counter = SLOW_STATES * (100 + RewardData.bonus(RewardData.ICE_SLOW)) / 100;
		}
		if (bullet_type == BulletData.FIRE || bullet_type == BulletData.SLOW_FIRE
				|| bullet_type == BulletData.NAPALM_SHELL) {
			int slot = 0;
			// The slot with the least time left is replaced; empty slots hold 0 and are taken
			// first.
			for (int idx = 1; idx < Enemy.FLAME_SLOTS; idx++) {
				if (en.flame_time[idx] < en.flame_time[slot]) slot = idx;
			}
			en.flame_frame[slot] = FastRandom.nextInt(8);
			en.flame_x[slot] = FastRandom.nextInt(256);
			en.flame_y[slot] = FastRandom.nextInt(256);
			// The damage amount becomes burn steps, so fire hurts over time rather than at once;
			// SLOW_FIRE both slows and burns.
			en.flame_time[slot] = amount;
		} else {
			en.health -= amount;
			if (en.health <= 0) killEnemy(en);
		}
	}

	private void addExplosion(int x, int y, int type) {
		GameEvent ev = addEffectEvent(9);
		if (ev != null) {
			// size << 2 equals size * 8 / 2, so var[0..1] are the point moved back by that amount
			// on both axes.
			int half = ExplosionData.size(type) << 2;
			ev.var[0] = x - half;
			ev.var[1] = y - half;
			ev.var[2] = type;
			ev.var[3] = state_index;
		}
	}

	private void addParticles(int x, int y, int color, int count) {
		for (int idx = 0; idx < count; idx++) {
			GameEvent ev = addEffectEvent(8);
			// Stops at the first refused event, so fewer particles appear near the limit.
			if (ev == null) return;
			ev.var[0] = x;
			ev.var[1] = y;
			// var[2..3] are random in -16..16, var[5] is 255, var[6] is 2..4 and var[7] is the
			// current step.
			ev.var[2] = FastRandom.nextInt(33) - 16;
			ev.var[3] = FastRandom.nextInt(33) - 16;
			ev.var[4] = color;
			ev.var[5] = 255;
			ev.var[6] = 2 + FastRandom.nextInt(3);
			ev.var[7] = state_index;
			ev.var[8] = 10;
		}
	}

	/** Towers and enemies by y, air units last so they fly over everything. */
	private void buildSortedList() {
		sort_buffer.clear();
		for (GameTower tower = tower_list; tower != null; tower = tower.next) {
			// Towers sort at the pixel row of their cell centre, enemies at their own centre.
			tower.sort_y = tower.gridy * C.GRID_PIXEL_SIZE + C.GRID_PIXEL_HSIZE;
			sort_buffer.add(tower);
		}
		for (Enemy en = enemy_list; en != null; en = en.next) {
			en.sort_y = en.calcPixelY() + (EnemyData.isAir(en.type) ? 1 << 20 : 0);
			sort_buffer.add(en);
		}
		// Collections.sort is stable, so on equal y towers stay before enemies.
		Collections.sort(sort_buffer, BY_Y);
		sorted_list = null;
		// Walking backwards and pushing to the head leaves sorted_list in ascending order.
		for (int idx = sort_buffer.size() - 1; idx >= 0; idx--) {
			sort_buffer.get(idx).next_y = sorted_list;
			sorted_list = sort_buffer.get(idx);
		}
	}

	/**
	 * The direction toward the nearest exit for every cell, by a breadth-first search from the
	 * exits; extra_block (a cell index, or -1) is taken as a tower too.
	 */
	private int[] findPaths(int extra_block) {
		int width = level_data.getGridWidth();
		int height = level_data.getGridHeight();
		int[] cells = level_data.cells;
		int[] dirs = new int[cells.length];
		int[] queue = new int[cells.length];
		int head = 0, tail = 0;
		for (int cell = 0; cell < cells.length; cell++) {
			if (cells[cell] == C.END) {
				// Exit cells hold C.END and seed the queue, so the search measures distance to the
				// nearest exit.
				dirs[cell] = C.END;
				queue[tail++] = cell;
			}
		}
		while (head < tail) {
			int cell = queue[head++];
			// Directions are tried from C.RIGHT to C.DOWN, and that order breaks ties between
			// equally short ways.
			for (int dir = C.RIGHT; dir <= C.DOWN; dir++) {
				// the neighbour that reaches this cell by a step in dir
				int x = cell % width - DX[dir];
				int y = cell / width - DY[dir];
				int from = y * width + x;
				// Bounds are tested before from is used; only OPEN cells not yet reached get a
				// direction, so each cell enters the queue at most once and cells.length is room
				// enough. Unreached cells keep 0.
				if (x >= 0 && x < width && y >= 0 && y < height && dirs[from] == 0
						&& cells[from] == C.OPEN && from != extra_block) {
					dirs[from] = dir;
					queue[tail++] = from;
				}
			}
		}
		return dirs;
	}

	/////  Quick save

	public void saveState(ObjectOutputStream out) throws IOException {
		// The field order here must match loadState exactly.
		out.writeInt(map_id);
		out.writeInt(difficulty_level);
		out.writeInt(mixer_value);
		out.writeBoolean(survival_mode);
		out.writeInt(run_state);
		out.writeInt(state_index);
		out.writeInt(level_data.level_num);
		out.writeInt(money);
		out.writeInt(health);
		out.writeInt(score);
		out.writeBoolean(life_lost);
		out.writeInt(wave_spawned);
		out.writeInt(wave_size);
		out.writeInt(wave_timer);
		// The cells carry the blocking marks of the placed towers.
		for (int cell : level_data.cells) out.writeInt(cell);
		int count = 0;
		for (GameTower tower = tower_list; tower != null; tower = tower.next) count++;
		out.writeInt(count);
		for (GameTower tower = tower_list; tower != null; tower = tower.next) {
			out.writeInt(tower.type);
			out.writeInt(tower.gridx);
			out.writeInt(tower.gridy);
			out.writeInt(tower.direction);
			out.writeInt(tower.reload);
		}
		// enemy_count stands for the list length, dying enemies included.
		out.writeInt(enemy_count);
		for (Enemy en = enemy_list; en != null; en = en.next) {
			out.writeInt(en.type);
			out.writeInt(en.x);
			out.writeInt(en.y);
			out.writeInt(en.target_x);
			out.writeInt(en.target_y);
			out.writeInt(en.health);
			out.writeInt(en.max_health);
			out.writeInt(en.slow_counter);
			out.writeInt(en.first_state);
			out.writeInt(en.death_frame);
			out.writeInt(en.orientation);
			for (int idx = 0; idx < Enemy.FLAME_SLOTS; idx++) {
				out.writeInt(en.flame_frame[idx]);
				out.writeInt(en.flame_x[idx]);
				out.writeInt(en.flame_y[idx]);
				out.writeInt(en.flame_time[idx]);
			}
		}
		count = 0;
		for (Bullet bullet = bullet_list; bullet != null; bullet = bullet.next) count++;
		out.writeInt(count);
		for (Bullet bullet = bullet_list; bullet != null; bullet = bullet.next) {
			// A bullet's target is saved as its index in enemy_list, or as -1 when no listed enemy
			// matches.
			int target = -1;
			int idx = 0;
			for (Enemy en = enemy_list; en != null; en = en.next, idx++) {
				if (en == bullet.target) target = idx;
			}
			out.writeInt(bullet.type);
			out.writeInt(bullet.x);
			out.writeInt(bullet.y);
			out.writeInt(bullet.target_x);
			out.writeInt(bullet.target_y);
			out.writeInt(target);
			out.writeInt(bullet.damage);
			out.writeInt(bullet.targets);
			out.writeInt(bullet.angle);
		}
	}

	/**
	 * Reads what saveState wrote into this game; a value out of range throws
	 * StreamCorruptedException and leaves the game as it was.
	 */
	public boolean loadState(ObjectInputStream in) throws IOException {
		// Everything is read into locals and assigned only after the whole stream has been read,
		// so an exception leaves this game unchanged.
		int map = readInt(in, 0, 4);
		int difficulty = readInt(in, 0, 10);
		int mixer = in.readInt();
		boolean survival = in.readBoolean();
		// This map's LevelData sets how many cells are read below, so the saved cells must belong
		// to the same map.
		LevelData level = new LevelData(map);
		int run = in.readInt();
		// Only the running, paused and fast-forward states are accepted.
		if (run != 0 && run != 3 && run != 4) throw new StreamCorruptedException("run state " + run);
		int index = readInt(in, 0, Integer.MAX_VALUE);
		level.level_num = readInt(in, 1, Integer.MAX_VALUE);
		int saved_money = in.readInt();
		int saved_health = in.readInt();
		int saved_score = in.readInt();
		boolean lost = in.readBoolean();
		int spawned = in.readInt();
		int size = in.readInt();
		int timer = in.readInt();
		for (int cell = 0; cell < level.cells.length; cell++) level.cells[cell] = readInt(in, C.OPEN, C.END);
		int width = level.getGridWidth();
		int height = level.getGridHeight();
		GameTower towers = null;
		for (int count = readInt(in, 0, level.cells.length); count > 0; count--) {
			GameTower tower = new GameTower(readInt(in, 1, TowerData.TOWER_TYPE_COUNT - 1),
					readInt(in, 0, width - 1), readInt(in, 0, height - 1));
			tower.direction = readInt(in, 0, 359);
			tower.reload = in.readInt();
			// Pushed to the head, so the tower list comes back in the reverse of the saved order.
			tower.next = towers;
			towers = tower;
		}
		int enemies = readInt(in, 0, C.ENEMY_ALLOCATION_SANITY_LIMIT);
		// The array rebuilds the enemy list in saved order and resolves the bullet targets'
		// indexes.
		Enemy[] enemy_array = new Enemy[enemies];
		for (int idx = 0; idx < enemies; idx++) {
			Enemy en = new Enemy(readInt(in, 0, EnemyData.ENEMY_TYPE_COUNT - 1));
			en.x = readInt(in, 0, width * C.GRID_SIZE - 1);
			en.y = readInt(in, 0, height * C.GRID_SIZE - 1);
			en.target_x = in.readInt();
			en.target_y = in.readInt();
			// Ground targets are cells and are checked against the grid; air targets are in
			// eighths and taken as read.
			if (!EnemyData.isAir(en.type)) {
				if (en.target_x < 0 || en.target_x >= width || en.target_y < 0 || en.target_y >= height) {
					throw new StreamCorruptedException("enemy target");
				}
			}
			en.health = in.readInt();
			en.max_health = readInt(in, 1, Integer.MAX_VALUE);
			en.slow_counter = in.readInt();
			en.first_state = readInt(in, 0, Integer.MAX_VALUE);
			en.death_frame = in.readInt();
			en.orientation = readInt(in, C.RIGHT, C.DOWN);
			for (int slot = 0; slot < Enemy.FLAME_SLOTS; slot++) {
				en.flame_frame[slot] = in.readInt();
				en.flame_x[slot] = readInt(in, 0, 255);
				en.flame_y[slot] = readInt(in, 0, 255);
				en.flame_time[slot] = in.readInt();
			}
			enemy_array[idx] = en;
			if (idx > 0) enemy_array[idx - 1].next = en;
		}
		Bullet bullets = null;
		for (int count = in.readInt(); count > 0; count--) {
			Bullet bullet = new Bullet(readInt(in, BulletData.BULLET, BulletData.BULLET_TYPE_COUNT - 1));
			bullet.x = in.readInt();
			bullet.y = in.readInt();
			bullet.target_x = in.readInt();
			bullet.target_y = in.readInt();
			int target = readInt(in, -1, enemies - 1);
			bullet.target = target < 0 ? null : enemy_array[target];
			bullet.damage = in.readInt();
			bullet.targets = in.readInt();
			bullet.angle = readInt(in, 0, 359);
			// Bullets also come back in reverse order.
			bullet.next = bullets;
			bullets = bullet;
		}

		map_id = map;
		difficulty_level = difficulty;
		mixer_value = mixer;
		survival_mode = survival;
		level_data = level;
		run_state = run;
		state_index = index;
		money = saved_money;
		health = saved_health;
		score = saved_score;
		life_lost = lost;
		wave_spawned = spawned;
		wave_size = size;
		wave_timer = timer;
		tower_list = towers;
		enemy_list = enemies > 0 ? enemy_array[0] : null;
		enemy_count = enemies;
		bullet_list = bullets;
		// A new grid with every tower registered, then the paths and the draw order from the
		// loaded cells.
		collision_grid = new CollisionGrid(width, height);
		for (GameTower tower = tower_list; tower != null; tower = tower.next) collision_grid.setupGrid(tower);
		path = findPaths(-1);
		buildSortedList();
		// Every type but messages is cleared here, including the last score and the achievement
		// alerts.
		for (int type = 1; type < events.length; type++) events[type] = null;
		addEvent(3);
		addEvent(11);
		return true;
	}

	/**
	 * Both ends of min..max are allowed.
	 */
	private static int readInt(ObjectInputStream in, int min, int max) throws IOException {
		int value = in.readInt();
		if (value < min || value > max) throw new StreamCorruptedException("value " + value);
		return value;
	}
}
