/*
 * Reads and writes single int, boolean and string settings in one private preferences file. Every
 * method opens that file by name through getPreferences, so all callers share the same entries
 * whatever context they pass. Each store method replaces any earlier value for its key.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Simple settings in the preferences file "KeyValueStorage".
 */
public class KeyValueStorage {

    private static final String PREFERENCES_NAME = "KeyValueStorage";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key that was never stored gives defaultValue.
     */
    public static int getIntSetting(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after the store already sees the value.
     */
    public static void storeIntSetting(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanSetting(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void storeBooleanSetting(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * @return the stored value, null if there is none
     */
    public static String getStringSetting(Context context, String key) {
        // The null default lets callers tell an absent key apart from a stored empty string;
        // CourseletUtils.hasTutor treats both as no tutor.
        return getPreferences(context).getString(key, null);
    }

    public static void storeStringSetting(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
