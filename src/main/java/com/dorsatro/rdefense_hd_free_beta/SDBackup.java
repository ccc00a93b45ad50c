/*
 * Keeps the game's preferences in step with two other copies: a peer package's preferences and a
 * backup file on external storage. The launch counter stored under C.TIMES_LAUNCHED_PREF_STR acts
 * as a version number, and whichever copy has the highest counter wins. init must run first,
 * because every other method reads the static prefs it sets. editPrefs syncs before handing out an
 * editor. commitPrefs bumps the counter, commits, then rewrites the backup, so a file written this
 * way carries the counter just committed.
 */
package com.dorsatro.rdefense_hd_free_beta;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Map;
import java.util.Map.Entry;

public class SDBackup {
	private static final String TAG = "rdefense_hd_free_beta.SDBackup";
	/**
	 * Set by init and read by every other method, so calling any of them before init fails on
	 * null.
	 */
	private static SharedPreferences prefs;
	/**
	 * Left null when the peer package is absent or cannot be opened; CheckPeerVersion then skips
	 * the peer step.
	 */
	private static SharedPreferences peer_prefs;
   static final private String SHARED_PREF_FILE = "AndroidDefenseHD";
   static final private String PEER_PREF_FILE = "AndroidDefense";
   static final private String PEER_PACKAGE = "com.dorsatro.rdefense_free";
   
   /**
    * Stored at the root of the external storage directory and replaced whole on each backup.
    */
   static final private String BACKUP_FILE = "robo_defense_free.bak";
   /**
    * Written after the last entry; the restore loop stops when it reads this tag.
    */
   static final private String BACKUP_EOF = "BACKUP EOF";
   /**
    * Type codes written between each key and its value; the restore switch must use the same
    * numbers.
    */
   static final private int BACKUP_TYPE_BOOL = 1;
   static final private int BACKUP_TYPE_INT = 2;
   static final private int BACKUP_TYPE_STRING = 3;
   /**
    * Always the first object in the file; a different first string makes the restore treat the
    * file as corrupt.
    */
   static final private String BACKUP_WARNING = "Edit this file at your own risk!";
	
	public static void init (Activity activity)  {
	   prefs = activity.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_WORLD_READABLE);
	   
	   try {
      	// A failure here only drops the peer copy; the local prefs are already set on the line
      	// above.
      	Context peer_context = activity.createPackageContext(PEER_PACKAGE, 0);
      	peer_prefs = peer_context.getSharedPreferences(PEER_PREF_FILE, Context.MODE_WORLD_READABLE);
   		Log.i(TAG, "Peer Prefs Aquired pkg=" + PEER_PACKAGE + " file=" + PEER_PREF_FILE);
	   }catch(SecurityException e) {
   		peer_prefs = null;
   		Log.i(TAG, "Peer Preferences Security Exception");
	   } catch (PackageManager.NameNotFoundException e) {
   		peer_prefs = null;
   		Log.i(TAG, "Peer Preferences Not Found");
   	}
	   	   
	}
	
	public static SharedPreferences getPrefs () {
	   return prefs;
	}
	
	/**
	 * Syncs first so the editor is built on the newest data; callers are expected to hand the
	 * editor to commitPrefs.
	 */
	public static Editor editPrefs () {
		//sync to sdcard as backup
		SDSync();
	   return prefs.edit();
	}
	
	/**
	 * Each commit raises the version: a stored counter of 5 is committed as 6, and 6 is then
	 * written to the backup header.
	 */
	public static void commitPrefs (Editor editor) {
  		int pref_launches = prefs.getInt(C.TIMES_LAUNCHED_PREF_STR, 0);
  		pref_launches ++;
	  editor.putInt(C.TIMES_LAUNCHED_PREF_STR, pref_launches);
	  editor.commit();
  
	  //done one away cause we are about to write their new data
	  Log.i(TAG, "Incremented launches=" + pref_launches);
	  // Runs after the commit because BackupToSDCard reads the entries from prefs.getAll.
	  BackupToSDCard(pref_launches);
	}
	
	public static void SDSync () {
		//take a reading
		int pref_launches = prefs.getInt(C.TIMES_LAUNCHED_PREF_STR, 0);
		Log.i(TAG, "launches=" + pref_launches);
		
		// Peer data is merged first, so the file is compared against the larger of the local and
		// peer counters.
		pref_launches = CheckPeerVersion(pref_launches);
			
		//check the sdcard
		int sd_launches = RestoreFromSDCard(pref_launches);
		
		//if its behind, update it
		if(sd_launches < pref_launches) {
			// A missing, unreadable or corrupt file returns -1. For example, a local counter of 3
			// with no file gives -1 < 3, so the file is rewritten. An equal or newer file is left
			// alone.
			BackupToSDCard(pref_launches);
		}
	}

	/**
	 * Copies every String, Integer and Boolean entry from the peer, the counter included, but only
	 * when the peer counter is strictly greater. It then returns that counter; otherwise it
	 * returns the input unchanged.
	 */
	private static int CheckPeerVersion(int launches) {
		if(peer_prefs != null) {
			int peer_launches = peer_prefs.getInt(C.TIMES_LAUNCHED_PREF_STR, 0);
			Log.i(TAG, "CheckPeerVersion: peer_launches=" + peer_launches);
			if(peer_launches > launches) {
				Editor editor = prefs.edit();
				Map<String,?> peer_map = peer_prefs.getAll();
				for (Entry<String, ?> entry : peer_map.entrySet()) {
					String key = entry.getKey();
					// Keeps the local quick-save flag and never takes the peer's.
					if(key.equals(C.QUICK_SAVE_AVAIL_PREF_STR)) continue;
					
					Object val = entry.getValue();
					if (val instanceof String) {
						editor.putString(key, (String)val);
					} else if(val instanceof Integer) {
						editor.putInt(key, (Integer)val);
					} else if(val instanceof Boolean) {
						editor.putBoolean(key, (Boolean)val);
					}
				}
			   editor.commit();
			   launches = peer_launches;
			   Log.i(TAG, "CheckPeerVersion: copied over peer data");
			}
		} else {
			Log.i(TAG, "CheckPeerVersion: peer_prefs is null");
		}
		return launches;
	}
	
	/**
	 * Returns the counter read from the file, or -1 when storage is unmounted or the file is
	 * missing or bad. File entries reach prefs only when that counter exceeds launches.
	 */
	private static int RestoreFromSDCard(int launches) {	
		//default if no sd saved data or not same version
		int sd_launches = -1;
		
		//check if sdcard is mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			FileInputStream fin = TryFindBackupFile(launches == 0);
		
			if(fin != null) {
    			try {
    				//get stream
    				ObjectInputStream oin = new ObjectInputStream(fin) {
    					@Override
    					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    						if (!String.class.getName().equals(desc.getName())) {
    							throw new InvalidClassException(desc.getName(), "unexpected class in backup file");
    						}
    						return super.resolveClass(desc);
    					}

    					@Override
    					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
    						throw new InvalidClassException("proxy", "unexpected class in backup file");
    					}
    				};
    				// Changes stay in this editor until the final check, so a read that ends with
    				// -1 or an exception leaves prefs untouched.
    				Editor editor = prefs.edit();
    				try {
    					//check for warning msg
    					String warning = (String)oin.readObject();
    					if(!warning.equals(BACKUP_WARNING)) {
    						//corrupt file
       					Log.i(TAG, "SD data corrupt: no warning msg");
    						sd_launches = -1;
    					} else {
    						//ok, now get launches
    						sd_launches = oin.readInt();
    						Log.i(TAG, "Read sd_launches=" + sd_launches);
    					}
    				} catch (ClassNotFoundException e) {
    					//corrupt file
   					   Log.i(TAG, "SD data corrupt: no string at start");
    					sd_launches = -1;
    				}
    				if(sd_launches > launches) {
    					Log.i(TAG, "SD data IS newer: sd_launches=" + sd_launches + " launches=" + launches);
    					// The counter comes from the header, because the backup writer skips the
    					// counter key among its entries.
    					editor.putInt(C.TIMES_LAUNCHED_PREF_STR, sd_launches);
    				}
    				//read in data
    				while(sd_launches > launches) {
    					String tag;
    					try {
     						tag = (String)oin.readObject();
    					} catch (ClassNotFoundException e) {
    						//stop reading, keep what was read so far
    						break;
    					}
    					
    					//check for EOF
    					if(tag.equals(BACKUP_EOF)) break;
    					
    					//ok, determine which data type it is
    					int enum_type = oin.readInt();
    					boolean bool_value;
    					switch(enum_type) {
    					case BACKUP_TYPE_STRING:
    						try {
      						editor.putString(tag, (String)oin.readObject());
      					} catch (ClassNotFoundException e) {
      						Log.i(TAG, "SD data corrupt: reading tag");
      						sd_launches = -1;
      						// This break only leaves the switch; the loop stops because
      						// sd_launches is now -1.
      						break;
      					}
    						break;
    					case BACKUP_TYPE_INT:
    						editor.putInt(tag, oin.readInt());
    						break;
    					case BACKUP_TYPE_BOOL:
    						bool_value = oin.readBoolean();
    						
    						// The quick-save flag is consumed to keep the stream aligned but never
    						// stored.
    						if(!tag.equals(C.QUICK_SAVE_AVAIL_PREF_STR)) {
        						editor.putBoolean(tag, bool_value);
    						}
    						break;
    					default:
     						Log.i(TAG, "SD data corrupt: unknown enum");
    						sd_launches = -1;
    						break;
    					}
    					//end: determine which data type it is
    				}
    				//end: read in data or automatically EOF
    				//clean up file reading
    				oin.close();
    				fin.close();
    				
    				//check if we should push the new data to the prefs
    				if(sd_launches > launches) {
    					editor.commit();
    				}
    				
    			} catch (StreamCorruptedException e) {
  					Log.i(TAG, "SD data corrupt: StreamCorruptedException");
    				sd_launches = -1;
    			} catch (IOException e) {
  					Log.i(TAG, "SD data IOException");
    				sd_launches = -1;
    			} finally {
    				// Closes the file when a read throws before the close above.
    				try { fin.close(); } catch (IOException e) { }
    			}
    			//end: translate file
			}
			//end: file found, read now
		}
		//end: sdcard exists
		Log.i(TAG, "SD check complete: returned sd_launches=" + sd_launches);
		return sd_launches;
	}
	
	/**
	 * Returns null instead of throwing when the file is absent; the caller owns the stream and
	 * closes it.
	 */
	private static FileInputStream TryFindBackupFile (boolean first_run) {
		
		FileInputStream fin = null;
		
		try {
			fin = new FileInputStream(new File (Environment.getExternalStorageDirectory(), BACKUP_FILE));
			Log.i(TAG, "Found SD Backup File: " + BACKUP_FILE);
		} catch (FileNotFoundException e) {
			Log.i(TAG, "primary sd backup not found: " + BACKUP_FILE);
		}
		return fin;
	}
	
	/**
	 * Overwrites the file with the header string, the given counter, a triple per String, Integer
	 * or Boolean entry, and the EOF tag. Failures are only logged.
	 */
	private static void BackupToSDCard(int launches) {
		Log.i(TAG, "BackupToSD new sd_launches=" + launches + " to " + BACKUP_FILE);

		//check if sdcard is mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(new File (Environment.getExternalStorageDirectory(), BACKUP_FILE));
				
				ObjectOutputStream oout = new ObjectOutputStream(fout);
			
				//write out warning and version
				oout.writeObject(BACKUP_WARNING);
				// Uses the argument rather than the stored counter, which is the value SDSync
				// decided on or commitPrefs just committed.
				oout.writeInt(launches);
				
				Map<String,?> from_map = prefs.getAll();
				for (Entry<String, ?> entry : from_map.entrySet()) {
					String key = entry.getKey();
					if(key.equals(C.QUICK_SAVE_AVAIL_PREF_STR)) continue;
					// Skipped because the counter is already written as the header.
					if(key.equals(C.TIMES_LAUNCHED_PREF_STR)) continue;
					
					Object val = entry.getValue();
					if (val instanceof String) {
						oout.writeObject(key);
						oout.writeInt(BACKUP_TYPE_STRING);
						oout.writeObject(val);
					} else if(val instanceof Integer) {
						oout.writeObject(key);
						oout.writeInt(BACKUP_TYPE_INT);
						oout.writeInt((Integer)val);
					} else if(val instanceof Boolean) {
						oout.writeObject(key);
						oout.writeInt(BACKUP_TYPE_BOOL);
						oout.writeBoolean((Boolean)val);
					}
				}
				
				//write out EOF
				oout.writeObject(BACKUP_EOF);
				
				//close down
				oout.close();
				fout.close();
			} catch (FileNotFoundException e) {
				Log.i(TAG, "BackupToSD Failed: FileNotFound");
			} catch (IOException e) {
				Log.i(TAG, "BackupToSD Failed: IOException");
			} finally {
				// Closes the file when a write throws before the close above.
				try { if (fout != null) fout.close(); } catch (IOException e) { }
			}
			//end: write file
		}
		//end: sdcard exists
	}
}
//end: SDBackup
