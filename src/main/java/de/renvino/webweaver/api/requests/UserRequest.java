package de.renvino.webweaver.api.requests;

import android.os.Build;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent an API request to handle the user.
 *
 * It has a collection of commands to handle the user.
 */
public class UserRequest extends ApiRequest {
    public static final String AUTOLOGIN_URL_BROWSER = "";
    /**
     * Page targets for autologin, mixing bare page names with absolute paths under /wws/.
     */
    public static final String AUTOLOGIN_URL_CONFIRMATION = "bestaetigung-app.php";
    public static final String AUTOLOGIN_URL_MATERIALS = "/wws/materials.php";
    public static final String AUTOLOGIN_URL_TASKS = "/wws/105500.php";
    public static final String AUTOLOGIN_URL_TELC = "telc.php";
    public static final String AUTOLOGIN_URL_WALL = "55.php";

    /**
     * Create a new request to get the responsible host for a user.
     * @param username The username of the user.
     * @return A request which asks the host lookup server for the responsible host of a user.
     */
    public static UserRequest getResponsibleHostRequest(final String username) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_GET_RESPONSIBLE_HOST");
        // Unlike the other factories, this one adds no commands. The username travels in
        // extraString, and the URL comes from the url_host_request resource instead of the default
        // server.
        request.serverUrl = WebWeaverApplication.getContext().getString(R.string.url_host_request);
        request.extraString = username;

        return request;
    }

    /**
     * Create a new UserRequest to login the user with an username and a password. The returned collection of
     * ProxyRequests will handle a request to login the user. The ACTION_LOGIN_PASSWORD will be used
     * as action.
     * @param login The username of the user.
     * @param password The password of the user.
     * @return A collection of ProxyRequests which contains all required request to proceed the login of the user.
     */
    public static UserRequest loginRequest(final String login, final String password) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_LOGIN_PASSWORD");

        try {
            // The user information is fetched in the same sequence, right after the login command.
            request.addLoginPasswordRequest(login, password);
            request.addGetInformationRequest();
        } catch (JSONException e) {
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to create a trust. The returned collection of
     * ProxyRequests will handle a request to login the user. The ACTION_CREATE_TRUST will be used
     * as action. This will login the user, register the user as master, register the device for push
     * notifications if enabled and get the user information.
     * @param login The username of the user.
     * @param password The password of the user.
     * @return A collection of ProxyRequests which contains all required request to proceed the login of the user.
     */
    public static UserRequest createTrustRequest(final String login, final String password) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_CREATE_TRUST");

        try {
           // Order matters: log in, focus "trusts", register this device as master, optionally
           // register for push, then fetch the user information last.
           request.addLoginPasswordRequest(login, password);
           request.addSetFocusRequest("trusts");
           request.addRegisterMasterRequest();

           final String firebaseToken = LoginStore.getStaticInstance().getFirebaseToken();
           final boolean pushEnabled = new SavedData(WebWeaverApplication.getContext()).getBoolean("pushEnabled");
           // Push registration needs both a stored token and the user's pushEnabled setting; if
           // either is missing, the settings focus is skipped entirely.
           if (firebaseToken != null && pushEnabled) {
               request.addSetFocusRequest("settings");
               request.addRegisterFirebaseRequest(firebaseToken, WebWeaverApplication.getContext()
                   .getPackageName());
           }

           request.addGetInformationRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to get the current login nonce. The returned collection of ProxyRequests will handle
     * a request to get the login nonce. The ACTION_GET_NONCE will be used as action.
     * @return A collection of ProxyRequests which contains all required request to get the login nonce.
     */
    public static UserRequest loginTokenRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_GET_NONCE");

        try {
            // A lone get_nonce with no session or focus command in front of it.
            request.addGetNonceRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to proceed a login with a nonce. The returned collection of ProxyRequests will handle
     * a request to login the user with a nonce. The ACTION_LOGIN_TOKEN will be used as action.
     * @param nonceId The id of the nonce used to login the user.
     * @param nonce The nonce which will be used to login the user.
     * @return A collection of ProxyRequests which contains all required request to proceed the login with a nonce.
     */
    public static UserRequest loginNonceRequest(final String nonceId, final String nonce) {
        final LoginStore.UserLogin login = LoginStore.getInstance(WebWeaverApplication.getContext())
            .getCurrentLogin();

        final String username = login.username;
        // The stored login token, not a typed password, is what goes into the nonce hash below.
        final String password = login.token;

        UserRequest request = new UserRequest();
        request.setAction("ACTION_LOGIN_TOKEN");

        try {
            request.addLoginNonceRequest(username, password, nonceId, nonce);
            final String firebaseToken = LoginStore.getStaticInstance().getFirebaseToken();
            // Only the presence of a token decides registration here; the pushEnabled setting is
            // not read.
            if (firebaseToken != null) {
                request.addSetFocusRequest("settings");
                request.addRegisterFirebaseRequest(firebaseToken, WebWeaverApplication.getContext()
                    .getPackageName());
            }
            request.addGetInformationRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to change the password of the user.
     * @param login The username of the user.
     * @param oldPassword The old password of the user.
     * @param newPassword The new password for the user.
     * @return A collection of ProxyRequests which contains all required request to change the password of the user.
     */
    public static UserRequest changePasswordRequest(final String login, final String oldPassword, final String newPassword) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_CHANGE_PASSWORD");

        try {
            // The old password authenticates first in the same sequence, and change_password runs
            // under the "trusts" focus.
            request.addLoginPasswordRequest(login, oldPassword);
            request.addSetFocusRequest("trusts");
            request.addChangePasswordRequest(newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to verify the session. The returned collection of ProxyRequests will handle
     * a request to verify the current session. The ACTION_VERIFY_SESSION will be used as action.
     * @return A collection of ProxyRequests which contains all required request to verify the session.
     */
    public static UserRequest verifySessionRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_VERIFY_SESSION");

        try {
            // The sequence holds only the session command; nothing follows it.
            request.addSetSessionRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to logout the user. The returned collection of ProxyRequests
     * will handle a request to logout the user. The ACTION_LOGOUT will be used as action.
     * @return A collection of ProxyRequests which contains all required request to proceed the logout of the user.
     */
    public static UserRequest logoutRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_LOGOUT");

        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("settings");
            // Unregistering is placed before logout, while the session set above is still in
            // effect.
            request.addUnregisterFirebaseRequest();
            request.addRequest("logout", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to reload the WebWeaver application.
     * @return A collection of ProxyRequests which contains the "reload" request.
     */
    public static UserRequest reloadRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_RELOAD");

        try {
            request.addSetSessionRequest();
            request.addRequest("reload", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to get an autologin url.
     * @param endpoint The path on the site to open after the autologin. Can be null.
     * @param intern Whether the url is used inside the app.
     * @return A collection of ProxyRequests which contains the "get_url_for_autologin" request.
     */
    public static UserRequest getUrlForAutologinRequest(final String endpoint, final boolean intern) {
        UserRequest request = new UserRequest();
        // The flag only selects the action name; the commands and parameters are the same either
        // way.
        request.setAction(intern ? "ACTION_GET_URL_AUTOLOGIN_INTERN" : "ACTION_GET_URL_AUTOLOGIN");

        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("trusts");
            request.addGetUrlForAutologinRequest(endpoint);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest to register the device at the firebase notification service.
     * @param firebaseToken The firebase token for this device.
     * @param packageName The package name of this app.
     * @return A collection of ProxyRequests which contains the "register_service" request.
     */
    public static UserRequest registerFirebaseRequest(final String firebaseToken, final String packageName) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_REGISTER_SERVICE");

        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("settings");
            request.addRegisterFirebaseRequest(firebaseToken, packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new UserRequest join a specific group on the website.
     * @param groupMemberId The id of the group.
     * @return A collection of ProxyRequests which contains the "join" request.
     */
    public static UserRequest joinGroupRequest(final String groupMemberId) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_JOIN_GROUP");

        try {
            request.addSetSessionRequest();
            // The focus carries the group member id, so "join" applies to that group.
            request.addSetFocusRequest("member", groupMemberId);
            request.addRequest("join", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new request to get the Name and other profile data from the user.
     * @return A collection of ProxyRequests which contains all required request to get the profile of the user.
     */
    public static UserRequest getMyProfileRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_GET_MY_PROFILE");

        try {
            request.addSetSessionRequest();
            // The profile focus is tied to the current login string, so only the logged-in user's
            // profile is read.
            request.addSetFocusRequest("profile", LoginStore.getCurrentLoginString());
            request.addGetProfileRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Create a new request to set the profile data for the user.
     * @param profileData The profile data to set.
     * @return A collection of ProxyRequests which contains all required request to set the profile of the user.
     */
    public static UserRequest setMyProfileRequest(final JSONObject profileData) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_SET_MY_PROFILE");

        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("profile", LoginStore.getCurrentLoginString());
            // profileData is passed through as the parameters unchanged.
            request.addRequest("set_profile", profileData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    @Override
    String getObject() {
        return "OBJECT_USER";
    }

    /**
     * This method will add a ProxyRequest to login the user with username and password. It will
     * add a ProxyRequest with the command "login" and the login and password parameter.
     * @param username The username of the user to login.
     * @param password The password of the user to login.
     */
    private void addLoginPasswordRequest(final String username, final String password) throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("login", username);
        parameters.put("password", password);
        // The same two values are sent by addLoginNonceRequest, so both login paths send identical
        // flags. They are kept as a boolean and the string "1".
        parameters.put("get_miniature", true);
        parameters.put("is_hidden", "1");

        addRequest("login", parameters);
    }

    /**
     * This method will add a ProxyRequest to register the current user as master. It will
     * add a ProxyRequest with the command "register_master" and the remote_application, remote_title
     * and remote_ident parameter.
     */
    private void addRegisterMasterRequest() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("remote_application", WebWeaverApplication.getContext().getString(R.string.remote_application));
        parameters.put("remote_title", WebWeaverApplication.getContext().getString(R.string.remote_title));
        // Manufacturer and model joined by a single space.
        parameters.put("remote_ident", Build.MANUFACTURER + " " + Build.MODEL);

        addRequest("register_master", parameters);
    }

    /**
     * This method will add a ProxyRequest to get a nonce. It will
     * add a ProxyRequest with the command "get_nonce".
     */
    private void addGetNonceRequest() throws JSONException {
        addRequest("get_nonce", null);
    }

    /**
     * This method will add a ProxyRequest to changes the password of the user. It will
     * add a ProxyRequest with the command "change_password" and the password parameter.
     * @param newPassword The new password of the user.
     */
    private void addChangePasswordRequest(final String newPassword) throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("password", newPassword);

        addRequest("change_password", parameters);
    }

    /**
     * This method will add a ProxyRequest to get a url which can be used to autologin to the VHS-website.
     * It will add a ProxyRequest with the command "get_url_for_autologin" and multiple parameter.
     * @param endpoint The endpoint on the site where the user will be redirect after the autologin. Can be null.
     */
    private void addGetUrlForAutologinRequest(final String endpoint) throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("secondary_session", true);
        parameters.put("disable_reception_of_quick_messages", true);
        parameters.put("disable_logout", true);
        // Sent as the number 1, unlike the boolean flags above.
        parameters.put("ping_master", 1);
        parameters.put("locale", Locale.getDefault().getLanguage());

        // A null or empty endpoint leaves out target_url_path altogether.
        if (endpoint != null && !endpoint.isEmpty()) {
            parameters.put("target_url_path", endpoint);
        }

        JSONObject targetData = new JSONObject();
        targetData.put("vhs_sprache", Translator.getCurrentLanguage());

        parameters.put("target_data", targetData);
        // Replaces the "locale" set above, so the request carries the Translator language rather
        // than the device language.
        parameters.put("locale", Translator.getCurrentLanguage());

        addRequest("get_url_for_autologin", parameters);
    }

    /**
     * This method will add a ProxyRequest to register the current device at the firebase push notification service system.
     * It will add a ProxyRequest with the command "register_service" and the token, service name and application
     * parameter.
     * @param deviceToken The firebase token to register the device.
     * @param packageName The package name of this app.
     */
    private void addRegisterFirebaseRequest(final String deviceToken, final String packageName) throws JSONException {
        JSONObject parameters = new JSONObject();
        // Same service name as in addUnregisterFirebaseRequest; the two have to match.
        parameters.put("service", "fcm");
        parameters.put("token", deviceToken);
        parameters.put("application", packageName);

        addRequest("register_service", parameters);
    }

    /**
     * This method will add a request to unregister the current firebase token from the service system.
     */
    private void addUnregisterFirebaseRequest() throws JSONException {
        // Read when the request is built. If it is null, the org.json put below drops the "token"
        // key instead of storing a null.
        final String firebaseToken = LoginStore.getInstance(WebWeaverApplication.getContext()).getFirebaseToken();

        JSONObject parameters = new JSONObject();
        parameters.put("service", "fcm");
        parameters.put("token", firebaseToken);

        addRequest("unregister_service", parameters);
    }

    /**
     * This method will add a ProxyRequest to login with a username and a nonce. It will
     * add a ProxyRequest with the command "login" and the username, hash, salt, nonceId and application
     * parameter.
     * @param username The username of the user.
     * @param password The current active password of the user.
     * @param nonceId The id of the nonce.
     * @param nonceToken The nonce to login the user with.
     */
    private void addLoginNonceRequest(final String username, final String password, final String nonceId, final String nonceToken) throws JSONException {
        // 62 characters: ten digits plus lowercase and uppercase letters.
        final String alphabet = "0123456789qwertyuiopasdfghjklzxcvbnmABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final int securityLevel = 8;

        final SecureRandom random = new SecureRandom();
        final StringBuilder saltBuilder = new StringBuilder();

        // The salt has a random length of 8 to 12 characters
        final int limit = random.nextInt(5) + securityLevel;

        for (int i = 0; i < limit; i++) {
            // Each salt character is drawn uniformly from the 62-character alphabet with
            // SecureRandom.
            saltBuilder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }

        JSONObject parameters = new JSONObject();
        parameters.put("application", WebWeaverApplication.getContext().getString(R.string.remote_application));
        // The concatenation order is nonce, then salt, then password. For example, nonce "abc",
        // salt "k3Px9qLm" and password "pw" hash the string "abck3Px9qLmpw".
        parameters.put("hash", sha1Hash(nonceToken + saltBuilder.toString() + password));
        // The salt is sent in clear beside the hash so the other side can rebuild the same input.
        parameters.put("salt", saltBuilder.toString());
        parameters.put("nonce_id", nonceId);
        // Has to name the digest that sha1Hash actually uses.
        parameters.put("algorithm", "sha1");
        parameters.put("login", username);
        parameters.put("get_miniature", true);
        parameters.put("is_hidden", "1");

        addRequest("login", parameters);
    }

    /**
     * This method will add a ProxyRequest to get the profile of the user. It will
     * add a ProxyRequest with the command "get_profile".
     */
    private void addGetProfileRequest() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("export_image", 1);

        addRequest("get_profile", parameters);
    }

    /**
     * Creates the SHA-1 hash of the provided string.
     * @param text The string that should be hashed.
     * @return The SHA-1 hash of the provided string
     */
    private String sha1Hash(final String text) {
        MessageDigest messageDigest;

        try {
            final String encoding = "UTF-8";

            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.reset();
            // The text is hashed as its UTF-8 bytes, so non-ASCII characters contribute their
            // multi-byte encoding.
            messageDigest.update(text.getBytes(encoding));

            return byteToHex(messageDigest.digest());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only if UTF-8 or SHA-1 is unavailable; the "hash" parameter then holds an empty
        // string.
        return "";
    }

    /**
     * Transforms a byte[]-array into a hex string.
     * @param bytes The byte array that should be transformed.
     * @return The transformed byte[]-array.
     */
    private static String byteToHex(final byte[] bytes) {
        // A null array yields an empty string rather than an exception.
        if (bytes == null) {
            return "";
        }

        final Formatter formatter = new Formatter();

        for (byte b : bytes) {
            // Two lowercase hex digits per byte, with negative bytes printed as unsigned: 10 gives
            // "0a" and -1 gives "ff". A 20-byte SHA-1 digest becomes 40 characters.
            formatter.format("%02x", b);
        }

        final String hex = formatter.toString();
        // The text is taken before closing, since a closed Formatter can no longer be read.
        formatter.close();

        return hex;
    }
}
