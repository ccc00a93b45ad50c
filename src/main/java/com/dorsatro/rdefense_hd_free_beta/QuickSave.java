package com.dorsatro.rdefense_hd_free_beta;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/** QuickSave - has an interface to check, load, and save a quick save state
 * to disk.
 */
public class QuickSave {

	/**
	 * init must run before any other method here, since context and settings stay null until it
	 * does.
	 */
	private static Context context = null;
	private static SharedPreferences settings = null;

	private static final int save_eyecatcher = 0x41444546; // "ADEF"
	private static final String save_filename = "android_defense_qsave.bin";
	
	
	public static void init( Context context_in, SharedPreferences settings_in ) {
		context = context_in;
		settings = settings_in;
	}

	
	
	
	/////  Saving a state
	
	
	/** Store the game state, and mark in the settings that a quick save exists
	 * (not for debug saves).  Only saves in run states 0, 3 and 4.
	 */
	public static boolean saveState( GameState game_state, boolean debug_save ) {
		boolean save_ok = false;
		// Achievement progress is saved on every non-debug call, even when the run state blocks
		// the game save.
		if( !debug_save ) AchievementData.trySaveProgress();
		
		if (game_state.getRunState() == 0 ||
			game_state.getRunState() == 3 ||
			game_state.getRunState() == 4) {
			
			FileOutputStream fout = null;
			try {
				// Debug saves go to a per-slot file and never touch the quick-save flag.
				String filename = debug_save ? makeDebugFilename() : save_filename;

				fout = context.openFileOutput(filename, Context.MODE_PRIVATE );
				ObjectOutputStream oout = new ObjectOutputStream( fout );
				// The header is the eyecatcher and then the format version; tryQuickLoad reads
				// both in this order.
				oout.writeInt( save_eyecatcher );
				oout.writeInt( 1 ); // save format version
		
				game_state.saveState(oout);
				oout.close();
				
				// The flag is set only after the write and close finish, so a failed write leaves
				// the previous flag value.
				if (!debug_save) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean( C.QUICK_SAVE_AVAIL_PREF_STR, true );
					editor.commit();
				}
				save_ok = true;
			} catch ( FileNotFoundException e ) {
				// Save errors are stored as a startup message in settings rather than shown at
				// once.
				setStartupMsg( "State Save: Could not open file" );
			} catch ( IOException e ) {
				setStartupMsg( "State Save: write data failed" );
			} finally {
				// Closes the file when a write throws before oout.close().
				try { if (fout != null) fout.close(); } catch ( IOException e ) { }
			}
		}
		
		return save_ok;
	}
	
	
	public static void clearSave() {
		if (saveAvailable()) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean( C.QUICK_SAVE_AVAIL_PREF_STR, false );
			editor.commit();
		}
	}
	
	
	public static boolean saveAvailable() {
		return settings.getBoolean( C.QUICK_SAVE_AVAIL_PREF_STR, false );
	}
	
	
	
	/////  Loading a state
	
	
	/** Try to load the quick save (or the debug save, if its flag is set).
	 */
	public static boolean tryQuickLoad( GameState game_state) {
		boolean loaded_ok = false;
		
		boolean try_load = false;
		boolean qsave_valid = saveAvailable();
		boolean dbg_valid = settings.getBoolean( C.DEBUG_SAVE_FLAG_PREF_STR, false );
		if (qsave_valid || dbg_valid) {
			FileInputStream fin = null;
			try {
				String filename;
				
				// The debug save takes precedence when both flags are set.
				if (dbg_valid) {
					filename = makeDebugFilename();
				} else {
					filename = save_filename;
				}
				fin = context.openFileInput(filename);
				
				ObjectInputStream oin = new ObjectInputStream( fin );
				// A header mismatch skips the load: the flags are still cleared below, but the
				// running game is not ended.
				if (oin.readInt() != save_eyecatcher) {
					game_state.showError( "Quick Load Failed: bad eyecatcher" );
				} else if (oin.readInt() != 1) {
					game_state.showError( "Quick Load Failed: Game was updated" );
				} else {
					// Only failures after the header check end the running game below.
					try_load = true;
					loaded_ok = game_state.loadState(oin);
				}
				oin.close();
			} catch ( FileNotFoundException e ) {
				game_state.showError( "Quick Load Failed: could not open file" );
			} catch ( StreamCorruptedException e ) {
				game_state.showError( "Quick Load Failed: data corrupted (sorry)" );
			} catch ( IOException e ) {
				game_state.showError( "Quick Load Failed: IO Error reading file" );
			} finally {
				// Closes the file when a read throws before oin.close().
				try { if (fin != null) fin.close(); } catch ( IOException e ) { }
			}
			
			if (loaded_ok) {
				game_state.showMessage( "Quick Load Success" );
			} else {
				// Any failed load clears the quick-save flag so the same file is not retried.
				clearSave();
				game_state.showError( "Quick Load Failed" );
			}
			// The debug flag is used only once: it is cleared whether or not the load succeeded.
			if (dbg_valid) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean( C.DEBUG_SAVE_FLAG_PREF_STR, false );
				editor.commit();
			}
		}
		
		if (!loaded_ok && try_load) {
			// failed after trying to load a game
			game_state.resumeGame(); // make sure the game is running
			game_state.endGame(5);
		}
		
		return loaded_ok;
	}
	
	
	
	
	
	private static void setStartupMsg( String msg ) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString( "AndroidDefenseStartupMsg", msg );
		editor.commit();
	}
	
	
	private static String makeDebugFilename() {
		// The slot defaults to 0 when unset, giving android_defense_dbg_0.bin.
		return "android_defense_dbg_" + settings.getInt(C.DEBUG_SAVE_SLOT_PREF_STR, 0) + ".bin";
	}

	
}
