/*
 * Static wrapper over one SharedPreferences file: init stores the preferences object, and each
 * getter or adder reads or writes a single key in it.
 */
package church.mycalend.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's flags and times, kept in its SharedPreferences so that they outlive the process. An
 * unset flag reads false and an unset time 0. init must run before the first read or write.
 */
public class PersistantStorage {

    private static final String STORAGE_NAME = "storage";

    private static SharedPreferences settings;

    public static void init(Context context) {
        settings = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getProperty(String name) {
        return settings.getBoolean(name, false);
    }

    /**
     * apply commits in the background, but the in-memory value changes at once.
     */
    public static void addProperty(String name, boolean value) {
        settings.edit().putBoolean(name, value).apply();
    }

    /**
     * Boolean and long values share one file, so a name must keep a single type; reading a key
     * with the other type's getter throws ClassCastException.
     */
    public static void addProperty(String name, long value) {
        settings.edit().putLong(name, value).apply();
    }

    public static long getPropertyLong(String name) {
        return settings.getLong(name, 0);
    }
}
