package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User choices kept in the preferences file "SavedData".
 */
public class SavedData {

    private static final String PREFERENCES_NAME = "SavedData";
    private static final String KEY_SELECTED_LANGUAGE = "selectedLanguage";
    private static final String KEY_SELECTED_DEUTSCH = "selectedDeutsch";
    private static final String KEY_LAST_COURSELET_ID = "lastCourseletId";

    private final SharedPreferences preferences;

    public SavedData(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * @return the language code, null if none was chosen yet
     */
    public String getSelectedLanguage() {
        return preferences.getString(KEY_SELECTED_LANGUAGE, null);
    }

    public void setSelectedLanguage(String language) {
        preferences.edit().putString(KEY_SELECTED_LANGUAGE, language).apply();
    }

    /**
     * True forces German texts whatever language is selected.
     */
    public boolean getSelectedDeutsch() {
        return preferences.getBoolean(KEY_SELECTED_DEUTSCH, false);
    }

    /**
     * @return the id of the courselet opened last, "" if none
     */
    public String getLastCourseletId() {
        return preferences.getString(KEY_LAST_COURSELET_ID, "");
    }

    public void setLastCourseletId(String courseletId) {
        preferences.edit().putString(KEY_LAST_COURSELET_ID, courseletId).apply();
    }
}
