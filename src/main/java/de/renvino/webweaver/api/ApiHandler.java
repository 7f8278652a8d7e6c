package de.renvino.webweaver.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import de.renvino.webweaver.LoginActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.api.response.ApiResponse;
import de.renvino.webweaver.api.tasks.DownloadTask;
import de.renvino.webweaver.api.tasks.HostRequestTask;
import de.renvino.webweaver.api.tasks.JsonApiTask;
import de.renvino.webweaver.api.tasks.UploadTask;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verwaltet alle requests. Das Hinzufügen von Requests erfolgt mit der Methode requestIntent().
 * <p>
 * Extras:
 * EXTRA_SERVER_URL: Server-Url für diesen Request, ansonsten wird automatisch der host verwendet, der mit dem login verbunden ist.
 */

public class ApiHandler implements RequestInterface {

    public static final String RETURN_RESULT_OK = "OK";
    public static final String RETURN_RESULT_RESUME = "RESUME";
    public static final String RETURN_RESULT_ERROR = "ERROR";
    public static final String RETURN_RESULT_FATAL = "FATAL";
    public static final String RETURN_RESULT_RETRY = "RETRY";
    public static final String EXTRA_SERVER_URL = "EXTRA_SERVER_URL";
    public static final String EXTRA_TARGET_PATH = "EXTRA_TARGET_PATH";
    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    public static final String EXTRA_RESPONSE_CODE = "EXTRA_RESPONSE_CODE";
    /**
     * UUID für jeden Request
     */
    private static final String EXTRA_UUID = "EXTRA_UUID";
    /**
     * Anzahl Wiederholungen bei Fehlern
     */
    public static int numberOfRetries = 0;
    private static final long TIME_INTERVAL = 5000;
    private static ApiHandler mInstance;
    private static boolean runningBackground = false;
    static JobScheduler mJobScheduler;
    private static final String TAG = "ApiHandler";
    private Context context;
    List<Intent> openRequests = new ArrayList<>(); // Menge an Intents die gerade bearbeitet werden
    List<Intent> requestQueue = new ArrayList<>();

    private ApiHandler(Context context) {
        this.context = context;
    }

    public static ApiHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApiHandler(context.getApplicationContext());
        }
        return mInstance;
    }


    /**
     * Entry point for all requests. Every call gives the intent a fresh EXTRA_UUID, which
     * overwrites any earlier one. Responses are matched back to their request by this UUID.
     */
    public void requestIntent(Intent requestIntent) {
        if (requestIntent == null) {
            return;
        }
        // The UUID is set before the duplicate check, so even an intent that gets skipped ends up
        // tagged.
        requestIntent.putExtra(EXTRA_UUID, UUID.randomUUID().toString());

        // skip if the last open request has the same action (except downloads)
        if (openRequests.size() > 0
                && openRequests.get(openRequests.size() - 1).getAction().equals(requestIntent.getAction())
                && !requestIntent.getAction().equals("ACTION_DOWNLOAD_FILE")) {
            // A skipped intent gets neither a response nor an error event. Downloads are never
            // skipped this way.
            return;
        }
        // The intent is added before the host check. A queued intent therefore also counts as open
        // and blocks an immediate repeat of the same action.
        openRequests.add(requestIntent);

        // URL_HOST_REQUEST is null when the actual url that has to be used is not known yet
        if (LoginStore.getUrlHostRequest() == null && !"ACTION_GET_RESPONSIBLE_HOST".equals(requestIntent.getAction())) {

            // host username is needed to get the url
            LoginStore.UserLogin login = LoginStore.getInstance(context).getCurrentLogin();

            // Without a login no host URL can be resolved, so the intent is reported as failed and
            // no longer counts as open. It is still queued, and stays there until a later error
            // clears the queue or a success starts it.
            if (login != null) {
                // get responsible host
                UserRequest.getResponsibleHostRequest(login.username).start(context);
            }
            else {
                // if no login is set
                openRequests.remove(requestIntent);
                ApiResponse.publishError(context, requestIntent);
            }

            // push intent to stack
            requestQueue.add(requestIntent);
        }
        else {
            // Either the host URL is known, or this is the host request itself, which must not
            // wait on its own result.
            startIntent(requestIntent);
        }
    }

    private void startIntent(Intent requestIntent) {

        // An EXTRA_SERVER_URL set by the caller wins. Otherwise the host URL known at start time
        // is used; for ACTION_GET_RESPONSIBLE_HOST this may still be null.
        if (requestIntent.getStringExtra(EXTRA_SERVER_URL) == null) {
            requestIntent.putExtra(EXTRA_SERVER_URL, LoginStore.getUrlHostRequest());
        }

        final String action = requestIntent.getAction();

        if ("ACTION_DOWNLOAD_FILE".equals(action)) {
            // All task types run on the shared thread pool, so requests can run at the same time
            // instead of one after another.
            new DownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestIntent);
        }
        else if ("ACTION_UPLOAD_FILE".equals(action)) {
            new UploadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestIntent);
        }
        else if ("ACTION_GET_RESPONSIBLE_HOST".equals(action)) {
            new HostRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestIntent);
        }
        else {
            new JsonApiTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestIntent);
        }
    }

    /**
     * Called by the tasks with the response intent, which must still carry the request's
     * EXTRA_UUID. ERROR may start a re-login and queue the intent. RETRY restarts the intent once.
     * Every other result counts as success and starts the next queued intent.
     */
    @Override
    public void requestFinished(Intent responseIntent) {
        // find request in list of running requests and remove it afterwards
        String uuid = responseIntent.getStringExtra(EXTRA_UUID);
        // Setting i to the size ends the loop after the first match, so only one entry is removed.
        // Every entry in openRequests must carry EXTRA_UUID.
        int i = 0;
        while (i < openRequests.size()) {
            if (openRequests.get(i).getStringExtra(EXTRA_UUID).equals(uuid)) {
                openRequests.remove(i);
                i = openRequests.size();
            }
            i++;
        }

        // handle response is done in Apiresponse, which triggers the events on return
        ApiResponse response = ApiResponse.handle(context, responseIntent);
        // A missing EXTRA_RESULT falls through to the success branch, as do OK, RESUME and FATAL.
        String result = responseIntent.getStringExtra("EXTRA_RESULT");

        if (RETURN_RESULT_ERROR.equals(result)) {
            // Without an error extra, an empty ApiError with code 0 is used. It matches none of
            // the code lists, so handleError returns false.
            ApiError error = null;

            if (responseIntent.hasExtra(EXTRA_ERROR)) {
                error = responseIntent.getParcelableExtra(EXTRA_ERROR);
            }
            if (error == null) {
                error = new ApiError();
            }

            // try to solve problem, else show error; while the re-login started by handleError is
            // open, a further not-logged-in answer waits for it as well
            if (handleError(error, responseIntent) || (error.isNotLoggedIn() && numberOfRetries > 0 && isLoginOpen())) {
                // The counter blocks a second recovery attempt until a success resets it. The
                // queued intents are started in order once the login request succeeds.
                numberOfRetries++;
                // wenn handleError ausgeführt wird, gibt es noch einen active request, also wird der Intent in die Queue gepusht
                requestQueue.add(responseIntent);
            }
            else {

                // show every leftover request in stack
                if (requestQueue.size() > 0) {
                    // Once recovery is not possible, every waiting intent is failed too, so none
                    // stays behind a login that will not come.
                    for (int k = 0; k < requestQueue.size(); k++) {
                        ApiResponse.publishError(context, requestQueue.get(k));
                    }
                    // failed intents are no longer open and must not block a new request
                    openRequests.removeAll(requestQueue);
                    requestQueue.clear();
                }

                ApiResponse.publishError(context, responseIntent);
            }
        }
        else if (RETURN_RESULT_RETRY.equals(result)) {
            // A RETRY that arrives while the counter is non-zero is not repeated; it fails, so its
            // caller hears of it.
            if (numberOfRetries == 0) {
                numberOfRetries++;
                startIntent(responseIntent);
            } else {
                ApiResponse.publishError(context, responseIntent);
            }
        }
        else {
            // This counter is shared by all requests, so any success re-enables recovery for all
            // of them.
            numberOfRetries = 0;
            if (response != null) {
                response.publishSuccess();
            }


            // start next request on stack
            if (requestQueue.size() > 0 && !"ACTION_GET_NONCE".equals(responseIntent.getAction())) {

                // Only one queued intent starts per success. Its own success starts the next one,
                // so queued intents run in order. A nonce response does not advance the queue.
                Intent nextRequest = requestQueue.get(0);

                // The queued request may still carry a session ID from before a re-login.
                nextRequest = replaceSessionId(nextRequest);
                startIntent(nextRequest);
                requestQueue.remove(0);
            }
        }

    }

    /**
     * Handles errors that can be resolved locally, mainly an expired session.
     *
     * @param error the error of the finished request
     * @return true if a new login was started and the request should be repeated
     */
    public boolean handleError(ApiError error, Intent intent) {
        // Recovery needs a network, a not-logged-in code, no earlier attempt, and must not be a
        // password change. A token login is preferred over a password login.
        if (NetworkUtility.isConnected(context) && error.isNotLoggedIn() && numberOfRetries == 0 && !"ACTION_CHANGE_PASSWORD".equals(intent.getAction())) {
            LoginStore.getInstance(context).setSessionId("");

            LoginStore.UserLogin login = LoginStore.getInstance(context).getCurrentLogin();
            if (login != null) {
                if (login.token != null && !login.token.isEmpty()) {
                    UserRequest.loginTokenRequest().start(context);
                    return true;
                }
                else if (login.password != null && !login.password.isEmpty()) {

                    // A stored password is reused only when "ownDevice" is set. Otherwise all
                    // login data is removed and the login screen is shown.
                    if (new SavedData(context).getBoolean("ownDevice")) {
                        UserRequest.loginRequest(login.username, login.password).start(context);
                        return true;
                    }
                    else {
                        LoginStore.getInstance(context).removeAllLoginInformation();
                        Toast.makeText(context, Translator.getOptionalTranslation("error_session_expired", context.getString(R.string.error_session_expired)), Toast.LENGTH_LONG).show();
                        Intent loginIntent = new Intent(context, LoginActivity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // NEW_TASK is required because the context is the application context, not
                        // an Activity.
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(loginIntent);
                        // Returning false makes requestFinished fail every queued intent.
                        return false;
                    }
                }
            }
            else {
                // With no current login, a saved login becomes current and a token login is tried;
                // its token is not checked here.
                LoginStore.UserLogin savedLogin = LoginStore.getInstance(context).getSavedLogin();
                if (savedLogin != null) {
                    LoginStore.getInstance(context).setCurrentLogin(savedLogin);
                    UserRequest.loginTokenRequest().start(context);
                    return true;
                }
            }
        }
        // Codes 107 and 108 drop all stored login information but still report that nothing was
        // resolved.
        if (error.isLoginInvalid() && !"ACTION_CHANGE_PASSWORD".equals(intent.getAction())) {
            LoginStore.getInstance(context).removeAllLoginInformation();
        }
        return false;
    }

    private static final List<String> LOGIN_ACTIONS = Arrays.asList("ACTION_GET_NONCE", "ACTION_LOGIN_TOKEN", "ACTION_LOGIN_PASSWORD");

    private boolean isLoginOpen() {
        for (Intent open : openRequests) {
            if (LOGIN_ACTIONS.contains(open.getAction())) {
                return true;
            }
        }
        return false;
    }

    public static void setRunningBackground(boolean isRunningBackground) {
        runningBackground = isRunningBackground;
    }

    /**
     * runningBackground keeps repeated calls from scheduling again. When MessengerDataLoader
     * allows a shutdown, all jobs are cancelled instead.
     */
    public static void startMessageService(Context context) {
        if (runningBackground || context == null) {
            return;
        }

        if (MessengerDataLoader.canServiceShutDown()) {
            stopMessageService(context);
            return;
        }

        runningBackground = true;

        startJobScheduler(context);
    }

    public static void stopMessageService(Context context) {
        runningBackground = false;
        // the next login schedules the polling job again
        mJobScheduler = null;

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // cancelAll cancels every job of this app, not only job 1.
            jobScheduler.cancelAll();
        }
    }


    /**
     * Only the first call in the process, or after stopMessageService, schedules job 1, because a
     * non-null mJobScheduler returns early. A persisted job needs the boot-completed permission.
     */
    private static void startJobScheduler(Context context) {
        if (mJobScheduler != null) {
            return;
        }

        mJobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context.getPackageName(), ApiJobService.class.getName()));

        builder.setPersisted(true);
        // The job runs no earlier than 5000 ms and no later than 10000 ms after scheduling.
        builder.setMinimumLatency(TIME_INTERVAL);
        builder.setOverrideDeadline(TIME_INTERVAL * 2);

        if (mJobScheduler != null) {
            mJobScheduler.schedule(builder.build());
        }
    }

    private static void startClassicService(Context context) {
        Intent myIntent = new Intent(context, ApiMessageService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            Calendar calendar = Calendar.getInstance();

            alarmManager.cancel(pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + TIME_INTERVAL, TIME_INTERVAL, pendingIntent);
        }
    }

    /**
     * Prüft, ob der Request des Intents einen set_session-Aufruf beinhaltet und ersetzt die SessionId dort mit der aktuellen ID.
     * @param intent: Intent mit Request
     * @return der Intent mit angepasstem Request
     */
    private Intent replaceSessionId(Intent intent) {

        // Only the first set_session entry is updated. Text that is not a JSON array, or a
        // set_session entry without a "params" object, leaves the intent unchanged.
        final String requestExtra = intent.getStringExtra("EXTRA_REQUEST");

        try {
            JSONArray originArray = new JSONArray(requestExtra);
            for (int i = 0; i < originArray.length(); i++) {
                JSONObject requestJson = originArray.getJSONObject(i);

                if (requestJson.has("method") && requestJson.getString("method").equals("set_session")) {
                    JSONObject session = requestJson.getJSONObject("params");
                    session.put("session_id", LoginStore.getStaticSessionId());
                    requestJson.put("params", session);

                    JSONArray newArray = new JSONArray();

                    for (int j = 0; j < i; j++) {
                        newArray.put(originArray.getJSONObject(j));
                    }

                    newArray.put(requestJson);

                    for (int j = i + 1; j < originArray.length(); j++) {
                        newArray.put(originArray.getJSONObject(j));
                    }

                    intent.putExtra("EXTRA_REQUEST", newArray.toString());
                    return intent;
                }
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return intent;
    }
}
