package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the login list, saved and current login, session id, push token and last
 * host URL. Every value it persists goes through the encrypted preference helpers at the bottom of
 * this class.
 */
public class LoginStore {


    /**
     * This is a non-static inner class, so each instance is tied to an enclosing LoginStore.
     */
    public class UserLogin {
        public String username;
        public String password;
        public String token;

        /**
         * Initialize an empty user
         */
        public UserLogin() {
        }

        /**
         * Initialize user by JSON object
         * @param json The JSON object
         */
        public UserLogin(JSONObject json) {
            // A missing key yields null instead of throwing. The password is never read back from
            // JSON.
            try {
                username = json.has("username") ? json.getString("username") : null;
                token = json.has("token") ? json.getString("token") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Create a JSON object
         * @return The JSON object
         */
        public JSONObject getJson() {
            // Only username and token are written, so the password lives only in memory. Putting a
            // null value drops that key, and the constructor above then reads the field back as
            // null.
            JSONObject ret = new JSONObject();
            try {
                ret.put("username", username);
                ret.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;

        }

        @Override
        public String toString() {
            return username;
        }
    }

    private static final String KEY_SHARED_PREFS = "WebWeaver_Data";
    private static final String KEY_SESSION_ID = "KEY_SESSION_ID";
    private static final String KEY_FIREBASE_TOKEN = "KEY_FIREBASE_TOKEN";
    private static final String KEY_LAST_HOST_URL = "KEY_LAST_HOST_URL";
    private static final String KEY_CURRENT_USER = "KEY_CURRENT_USER";
    private static final String KEY_LOGIN_LIST = "KEY_LOGIN_LIST";
    private static final String KEY_SAVED_LOGIN = "KEY_SAVED_LOGIN";

    private static LoginStore mInstance;
    private static String urlHostRequest;
    private static boolean freeVersionAllowed;
    private SharedPreferences sharedPreferences;

    private String keptUsername = null;
    private boolean keptAddToList = false;
    private boolean keptStayLogged = false;
    private String keptToken = null;
    private List<UserLogin> storedLogins = null;
    private UserLogin savedLogin = null;
    private UserLogin currentLogin = null;
    private User currentUser = null;
    private String sessionId = "";
    private String firebaseToken = "";

    /**
     * Private constructor to restore data on app start
     *
     * @param context The application context
     */
    private LoginStore(Context context) {
        // Keys and values in this private file are stored encrypted by setStringPreference.
        sharedPreferences = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        storedLogins = new ArrayList<>();

        // Sessionless start is normalised to an empty string. Unlike the session id, firebaseToken
        // below may stay null until the token callback arrives.
        sessionId = getStringPreference(KEY_SESSION_ID);
        if (sessionId == null) {
            sessionId = "";
        }

        firebaseToken = getStringPreference(KEY_FIREBASE_TOKEN);

        String loginList = getStringPreference(KEY_LOGIN_LIST);
        String savedLoginString = getStringPreference(KEY_SAVED_LOGIN);

        // An empty string is what setSavedLogin(null) stores, so it is treated the same as an
        // absent entry.
        if (loginList != null && !loginList.equals("")) {
            try {
                // A malformed entry ends parsing at that point, and the logins read before it stay
                // loaded.
                JSONArray jsonLoginList = new JSONArray(loginList);
                for (int i = 0; i < jsonLoginList.length(); i++) {
                    storedLogins.add(new UserLogin(jsonLoginList.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (savedLoginString != null && !savedLoginString.equals("")) {
            try {
                JSONObject jsonLogin = new JSONObject(savedLoginString);
                savedLogin = new UserLogin(jsonLogin);
                // The current login starts out as the saved one.
                currentLogin = savedLogin;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The result arrives asynchronously, after the constructor has returned. A failed task
        // keeps whatever token was restored above.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String registrationToken = task.getResult();
                        setFirebaseToken(registrationToken);
                    }
                });

    }

    /**
     * Get an instance of this class. If not yet an instance, create
     *
     * @param ctx Application Context
     * @return LoginStore instance
     */
    public static LoginStore getInstance(Context ctx) {


        // The instance is created on the first call. The context passed on later calls is ignored.
        if (mInstance == null) {
            mInstance = new LoginStore(ctx);
        }
        return mInstance;
    }

    /**
     * Get a static instance of the login store
     *
     * @return LoginStore instance
     * @throws NullPointerException No application context available
     */
    public static LoginStore getStaticInstance() throws NullPointerException {
        return getInstance(WebWeaverApplication.getContext());
    }

    /**
     * Convenience function to get the current users login name
     *
     * @return Login name or empty string
     */
    public static String getCurrentLoginString() {
        // getStaticInstance creates the store if needed; getCurrentUser loads a user that exists
        // only in preferences.
        if (getStaticInstance() != null && mInstance.getCurrentUser() != null) {
            return mInstance.getCurrentUser().getLogin();
        }

        return "";
    }

    /**
     * Convenience function to get current users login name, escaped
     * for usage in SQL queries
     *
     * @return Escaped login name
     */
    public static String getCurrentLoginEscaped() {
        // Single quotes are doubled, so O'Neil becomes O''Neil.
        return getCurrentLoginString().replace("'", "''");
    }

    /**
     * Get the stored logins list
     *
     * @return List of saved logins
     */
    public List<UserLogin> getStoredLogins() {
        // This returns the live list. Changes made through it are persisted only by the next
        // saveLogin or removeLogin.
        return storedLogins;
    }

    /**
     * Get current login. May be equal to saved login if no other user is selected
     *
     * @return Saved or current login
     */
    public UserLogin getCurrentLogin() {
        return currentLogin;
    }

    /**
     * Set current login user
     *
     * @param user User to set
     */
    public void setCurrentLogin(UserLogin user) {
        currentLogin = user;

    }

    /**
     * Set current login user. Provide user/password pair
     *
     * @param username Username
     * @param password Password
     */
    public void setCurrentLogin(String username, String password) {
        // Unlike setSavedLogin, neither setCurrentLogin overload writes anything to preferences.
        currentLogin = new UserLogin();
        currentLogin.username = username;
        currentLogin.password = password;
    }

    /**
     * Get saved login
     *
     * @return Saved login
     */
    public UserLogin getSavedLogin() {
        return savedLogin;
    }

    /**
     * Remove all access credentials from storage
     */
    public void removeAllLoginInformation() {
        // The stored login list, current user and Firebase token are left in place.
        ApiHandler.stopMessageService(WebWeaverApplication.getContext());
        setSessionId("");
        setSavedLogin(null);
        setCurrentLogin(null);
        setUrlHostRequest(null);
    }

    /**
     * Save user as login
     *
     * @param user User to save
     */
    public void setSavedLogin(UserLogin user) {
        savedLogin = user;
        if (savedLogin != null) {
            setStringPreference(KEY_SAVED_LOGIN, savedLogin.getJson().toString());
        } else {
            // An empty string is written instead of removing the key, and the constructor reads it
            // back as no saved login.
            setStringPreference(KEY_SAVED_LOGIN, "");
        }
    }

    /**
     * Get current session id
     *
     * @return The session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * This does not create the store. It returns an empty string when no instance exists yet.
     */
    public static String getStaticSessionId() {
        if (mInstance != null) {
            return mInstance.getSessionId();
        }
        return "";
    }

    /**
     * Set current session id
     *
     * @param id Session id
     */
    public void setSessionId(String id) {
        // A null id removes the stored key.
        sessionId = id;
        setStringPreference(KEY_SESSION_ID, sessionId);
    }

    /**
     * Get the firebase token of the current session.
     *
     * @return The session token
     */
    public String getFirebaseToken() {
        return firebaseToken;
    }

    /**
     * Set current firebase token
     *
     * @param token The token
     */
    public void setFirebaseToken(String token) {
        firebaseToken = token;
        setStringPreference(KEY_FIREBASE_TOKEN, firebaseToken);
    }

    /**
     * Get the current user. Returns null if no user signed in.
     *
     * @return The current (or saved) user
     */
    public User getCurrentUser() {
        // The user is loaded lazily on first access. If parsing fails the field stays null, and
        // the next call tries again.
        if (currentUser == null) {
            String currentUserString = getStringPreference(KEY_CURRENT_USER);

            if (currentUserString != null) {
                try {
                    JSONObject user = new JSONObject(currentUserString);
                    currentUser = new User(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return currentUser;
    }

    /**
     * Set the current user
     *
     * @param user The user
     */
    public void setCurrentUser(User user) {
        currentUser = user;
        setStringPreference(KEY_CURRENT_USER, currentUser.toJson().toString());
    }

    /**
     * Get login name without domain
     *
     * @return Login name
     */
    public String getLoginWithoutDomain() {
        // Requires a current user, either set or stored.
        return Utility.getLoginWithoutDomain(getCurrentUser().getLogin());
    }

    /**
     * Get the last host URL
     *
     * @return The URL
     */
    public static String getUrlHostRequest() {
        // Preferences are consulted only once an instance exists. Until then this returns null
        // without creating one.
        if (urlHostRequest == null
                && mInstance != null) {
            urlHostRequest = getStaticInstance().getStringPreference(KEY_LAST_HOST_URL);
        }
        return urlHostRequest;
    }

    /**
     * Set the last host URL
     *
     * @param url The URL
     */
    public void setUrlHostRequest(String url) {
        // Setting null removes the stored URL, so later reads also return null.
        urlHostRequest = url;
        setStringPreference(KEY_LAST_HOST_URL, urlHostRequest);
    }

    /**
     * Part of a two-step save. keepUsername and addToken collect the values, and save() writes
     * them together.
     */
    public void keepUsername(String username, boolean addToList, boolean stayLogged) {
        keptUsername = username;
        keptAddToList = addToList;
        keptStayLogged = stayLogged;
    }

    public LoginStore addToken(String token) {
        keptToken = token;
        return this;
    }

    public void save() {
        // Nothing is written until both username and token are present. The kept values are not
        // cleared, so calling save again writes the same login.
        if (keptUsername != null && keptToken != null) {
            saveLogin(keptUsername, keptToken, keptAddToList, keptStayLogged);
        }
    }

    /**
     * Save a credentials combination.
     *
     * @param username    Username
     * @param token       Password token
     * @param addToList   Add to stored username list
     * @param stayLoggedIn Set as default login
     */
    public void saveLogin(String username, String token, boolean addToList, boolean stayLoggedIn) {
        UserLogin login = new UserLogin();
        login.username = username;
        login.token = token;

        // Passing stayLoggedIn as false also clears any login that was saved earlier.
        if (stayLoggedIn) {
            savedLogin = login;
        } else {
            savedLogin = null;
        }

        // An entry with the same username is replaced instead of duplicated. The match is
        // case-sensitive.
        if (addToList) {
            boolean userSet = false;
            for (int i = 0; i < storedLogins.size(); i++) {
                if (storedLogins.get(i).username.equals(username)) {
                    storedLogins.set(i, login);
                    userSet = true;
                    // Jumping the index past the end stops the loop after the first match.
                    i = storedLogins.size();
                }
            }
            if (!userSet) {
                storedLogins.add(login);
            }
        }

        // The whole list is rewritten even when addToList is false.
        JSONArray outList = new JSONArray();
        for (int x = 0; x < storedLogins.size(); x++) {
            outList.put(storedLogins.get(x).getJson());
        }
        setStringPreference(KEY_LOGIN_LIST, outList.toString());

        setSavedLogin(savedLogin);
    }

    /**
     * Remove user from stored name list
     *
     * @param username The user to remove
     */
    public void removeLogin(String username) {
        for (int i = 0; i < storedLogins.size(); i++) {
            if (storedLogins.get(i).username.equals(username)) {
                // Only the first matching entry is removed.
                storedLogins.remove(i);
                i = storedLogins.size();
            }
        }

        JSONArray outList = new JSONArray();
        for (int x = 0; x < storedLogins.size(); x++) {
            outList.put(storedLogins.get(x).getJson());
        }
        setStringPreference(KEY_LOGIN_LIST, outList.toString());

    }

    /**
     * Store a preference in an encrypted shared preference
     *
     * @param key   The preference key
     * @param value The preference value. If null, remove the specified key
     */
    private void setStringPreference(String key, String value) {
        // Any entry under the old key scheme is dropped, so a value exists under only one scheme
        // after writing.
        String oldKey = StringCrypto.encryptOld(key);

        if (sharedPreferences.contains(oldKey)) {
            sharedPreferences.edit().remove(oldKey).apply();
        }
        String newKey = StringCrypto.encrypt(key);

        if (value != null) {
            value = StringCrypto.encrypt(value);
            // New values are stored under the trimmed key. Reads check the untrimmed key first,
            // then the trimmed one.
            sharedPreferences.edit().putString(newKey.trim(), value).apply();
        } else {
            // Removal covers both the untrimmed and the trimmed form of the key.
            if (sharedPreferences.contains(newKey)) {
                sharedPreferences.edit().remove(newKey).apply();
            }
            if (sharedPreferences.contains(newKey.trim())) {
                sharedPreferences.edit().remove(newKey.trim()).apply();
            }
        }
    }

    /**
     * Get an encrypted preference value
     *
     * @param key   Preference key
     * @return  Preference value
     */
    private String getStringPreference(String key) {
        String value;

        String newKey = StringCrypto.encrypt(key);

        // Lookup order is the new key, then the trimmed new key, then the old key.
        value = sharedPreferences.getString(newKey, null);
        if (value != null) {
            return StringCrypto.decrypt(value);
        }
        value = sharedPreferences.getString(newKey.trim(), null);
        if (value != null) {
            return StringCrypto.decrypt(value);
        }
        // Entry stored in the old format: read it and store it again in the new format
        String oldKey = StringCrypto.encryptOld(key);
        value = sharedPreferences.getString(oldKey, null);
        if (value != null) {
            value = StringCrypto.decryptOld(value);
            // Rewriting the value moves it to the new scheme, and setStringPreference removes the
            // old key.
            this.setStringPreference(key, value);
            return value;
        }

        return null;
    }
}
