package com.dorsatro.rdefense_hd_free_beta;

import android.content.SharedPreferences;

public final class OptionsData {

  // ORDER DOESN'T MATTER, BUT BE SURE TO UPDATE OPTION_TYPE_COUNT!!!
  public static final int ENABLE_SOUND               = 0;
  public static final int FAST_FORWARD_LEVEL_PAUSE   = 1;
  public static final int FAST_FORWARD_LIFE_PAUSE    = 2;
  public static final int SCREEN_TIMEOUT_LOCK        = 3;
  public static final int SHOW_TURRET_RANGE          = 4;
  public static final int SHOW_BATTERY_GAUGE         = 5;

  public static final int OPTION_TYPE_COUNT          = 6;

  /**
   * Null until init(); every accessor below throws NullPointerException if called earlier.
   */
  private static OptionProp[] option_props;

  // It might be nice to eventually have an "options set" concept,
  // where it would be easier to switch between different sets of
  // options that have been stored (say possibly in a better way).
  public static void init() {
    // SDBackup must already be initialised; OptionsActivity does this before calling here.
    SharedPreferences prefs = SDBackup.getPrefs();

    // Every index constant must be below OPTION_TYPE_COUNT and every slot filled, or accessors hit
    // null.
    option_props = new OptionProp [OPTION_TYPE_COUNT];

    // The display name is also the stored key, so editing a name, even a spelling fix, loses the
    // saved value and falls back to the default.
    option_props[ENABLE_SOUND]                  = new OptionProp(           "Enable Sound",  false, prefs);
    option_props[FAST_FORWARD_LEVEL_PAUSE]      = new OptionProp("Deactivate Fast Foward Between Levels",   true, prefs);
    option_props[FAST_FORWARD_LIFE_PAUSE]       = new OptionProp( "Fast Forward Pause After Life Loss",     true, prefs);
    option_props[SCREEN_TIMEOUT_LOCK]           = new OptionProp("Prevent Screen From Locking",             true, prefs);
    option_props[SHOW_TURRET_RANGE]             = new OptionProp("Show Turrent Range While Placing/Upgrading", true, prefs);
    option_props[SHOW_BATTERY_GAUGE]            = new OptionProp(    "Show Battery Gauge",                  true, prefs);
  }

  public static String optionName(int type) { return option_props[type].name; }

  public static boolean optionValue(int type) { return option_props[type].current_val; }

  /**
   * type must be 0 to OPTION_TYPE_COUNT - 1; returns true only when the value changed.
   */
  public static boolean setOptionValue(int type, boolean value, SharedPreferences.Editor editor) {
    return option_props[type].setValue(value, editor);
  }

  private static class OptionProp {
    private static final String OPTIONS_PREFIX = "ADOptions:";

    public String  name;
    public boolean default_val;
    public boolean current_val;

    public OptionProp(String name, boolean default_val, SharedPreferences prefs) {
      this.name = name;
      this.default_val = default_val;
      // Key is the prefix plus the name, e.g. "ADOptions:Enable Sound"; default applies when no
      // key is stored.
      current_val = prefs.getBoolean(OPTIONS_PREFIX + name, default_val);
    }

    // Request that the parameter is set to the given value.
    // If equal to the current value, nothing will happen.
    // Otherwise, after calling this method, your responsibility is to
    // call SDBackup.commitPrefs() in order to ensure that the permanent
    // change is made.
    //
    // Returns true if the value actually changed:
    public boolean setValue(boolean val, SharedPreferences.Editor editor) {
      boolean changed = false;

      // Unchanged values leave the editor untouched, so a save writes only real changes.
      if (val != current_val) {
        current_val = val;
        editor.putBoolean(OPTIONS_PREFIX + name, current_val);
        changed = true;
      }

      return changed;
    }
  }

}
