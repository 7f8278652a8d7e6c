/*
 * Keeps local courselet content and results in step with the courselet server. addCourselet and
 * syncProgress only queue work on the executor. download writes content under the app's files and
 * announces the outcome by local broadcast. sync uploads changed result rows, applies a pending
 * deletion locally and stores the rows the server answers. A deletion is registered through the
 * setters and picked up by the next syncProgress, which clears it on the calling thread before
 * queuing.
 */
package de.renvino.webweaver.courselets;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.fragments.FragmentCourseletResults;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.FileUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads courselet content from the courselet server into the app's files and syncs the
 * courselet results with it. All network and database work runs on one background thread, so
 * downloads and syncs never overlap.
 */
public class CourseletLoader {

    /**
     * These name the preferences file and key that hold the time of the last successful sync in
     * seconds; resetLastSync sets the value to 0.
     */
    private static final String PREFS_NAME = "CourseletLoader";
    private static final String KEY_LAST_SYNC = "last_sync";

    private static CourseletLoader mInstance;

    private final Context context;
    private final String baseUrl;
    /**
     * A single worker thread runs queued downloads and syncs one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Deletion carried out by the next syncProgress()
    private CourseletSection sectionToDelete;
    /**
     * courseletToDelete is ignored when a section is set. loginForDelete is used only together
     * with courseletToDelete, because a section brings its own login.
     */
    private String courseletToDelete;
    private String loginForDelete;

    /**
     * Synchronized so that two threads cannot create two loaders with separate executors; only the
     * application context is kept, so no activity is held.
     */
    public static synchronized CourseletLoader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CourseletLoader(context.getApplicationContext());
        }
        return mInstance;
    }

    private CourseletLoader(Context context) {
        this.context = context;
        this.baseUrl = context.getString(R.string.url_courselets);
    }

    /**
     * Queues the download of the courselet's content. A CourseletLoadingReceiver hears when it is
     * loaded or failed.
     */
    public void addCourselet(final Courselet courselet) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(courselet);
            }
        });
    }

    /**
     * This only checks that the file exists; a download creates the file only by a completed
     * rename, so an interrupted download does not count.
     */
    public boolean isLoaded(Courselet courselet) {
        return getCourseletFile(courselet).exists();
    }

    /**
     * courselets/&lt;id&gt;/index.html in the app's files; for the runtime courselets/runtime/runtime.js.
     */
    public File getCourseletFile(Courselet courselet) {
        File dir = new File(new File(context.getFilesDir(), "courselets"), courselet.getId());
        if (StructureLoader.ID_KEY_RUNTIME.equals(courselet.getId())) {
            return new File(dir, "runtime.js");
        }
        return new File(dir, "index.html");
    }

    public void setSectionToDelete(CourseletSection section) {
        this.sectionToDelete = section;
    }

    public void setCourseletToDelete(String courseletId) {
        this.courseletToDelete = courseletId;
    }

    public void setLoginForDelete(String login) {
        this.loginForDelete = login;
    }

    public void resetLastSync() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_SYNC, 0L)
                .apply();
    }

    /**
     * Sends the changed results of the current user together with a pending deletion, then stores
     * the results the server answers. BROADCAST_DELETE_FINISHED is sent when results were stored,
     * and after a deletion also when the sync failed.
     */
    public void syncProgress() {
        // Read on the calling thread, so the sync uses the user logged in at the moment of the
        // call.
        final String user = LoginStore.getCurrentLoginString();
        // The pending deletion is captured and cleared before queuing, so each registered deletion
        // goes with exactly one sync; when a section is set, a single courselet id is dropped.
        final CourseletSection section = sectionToDelete;
        final String courseletId = section == null ? courseletToDelete : null;
        final String login = loginForDelete;
        sectionToDelete = null;
        courseletToDelete = null;
        loginForDelete = null;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                sync(user, section, courseletId, login);
            }
        });
    }

    /**
     * Runs on the executor thread and fetches baseUrl + "content/" + id. A status other than 200,
     * an I/O failure or a failed rename sends ACTION_COURSELET_ERROR; only a completed rename
     * sends ACTION_COURSELET_LOADED. Both broadcasts carry the courselet id.
     */
    private void download(Courselet courselet) {
        File target = getCourseletFile(courselet);
        boolean loaded = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + "content/" + courselet.getId()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                target.getParentFile().mkdirs();
                // Written to a temporary file first, so a broken download never replaces a good one
                File temp = new File(target.getPath() + ".part");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                FileUtility.copy(in, out);
                out.close();
                in.close();
                loaded = temp.renameTo(target);
            }
        } catch (IOException e) {
            Log.w("CourseletLoader", "download of " + courselet.getId() + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Intent intent = new Intent(loaded ? CourseletLoadingReceiver.ACTION_COURSELET_LOADED
                : CourseletLoadingReceiver.ACTION_COURSELET_ERROR);
        intent.putExtra(CourseletLoadingReceiver.EXTRA_COURSELET_IDENT, courselet.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs on the executor thread with the values captured by syncProgress. The finally block also
     * runs after the early returns, so a pending deletion is announced even for an empty user or a
     * non-200 answer.
     */
    private void sync(String user, CourseletSection section, String courseletId, String login) {
        boolean deletion = section != null || courseletId != null;
        boolean stored = false;
        try {
            if (user.isEmpty()) {
                return;
            }

            // Changed rows, one group per login and courselet
            ArrayList<AbstractModelObject> changed = DataSource.readList("CourseletDetailResult",
                    "user = ? AND transferState = 1", user);
            Map<String, JSONObject> groups = new LinkedHashMap<>();
            for (AbstractModelObject row : changed) {
                CourseletDetailResult detail = (CourseletDetailResult) row;
                // Rows are grouped by login and courselet id. The newline separator keeps keys
                // apart: login "a" with id "bc" and login "ab" with id "c" give different keys.
                // LinkedHashMap keeps groups in order of first appearance.
                String key = detail.getLogin() + "\n" + detail.getCourseletId();
                JSONObject group = groups.get(key);
                if (group == null) {
                    group = new JSONObject();
                    group.put("login", detail.getLogin());
                    group.put("courselet_id", detail.getCourseletId());
                    group.put("details", new JSONArray());
                    groups.put(key, group);
                }
                group.getJSONArray("details").put(detail.getJsonObject());
            }

            JSONObject body = new JSONObject();
            body.put("user", user);
            // With no changed rows, results is an empty array, and the request is still sent so
            // the server's current results come back.
            body.put("results", new JSONArray(groups.values()));
            if (deletion) {
                JSONObject delete = new JSONObject();
                // A section deletion sends the section's login and ident with a null courselet_id;
                // a single-courselet deletion sends the login and the id with a null section.
                delete.put("login", section != null ? section.getLogin() : login);
                delete.put("courselet_id", section != null ? JSONObject.NULL : courseletId);
                delete.put("section", section != null ? section.getIdent() : JSONObject.NULL);
                body.put("delete", delete);
            }

            String answer = post("sync", body.toString());
            // A non-200 status leaves every row marked, so it is sent again by the next sync.
            if (answer == null) {
                return;
            }
            // Parsed before any local change, so a malformed answer aborts without clearing marks
            // or deleting rows.
            JSONArray results = new JSONObject(answer).getJSONArray("results");

            // The sent rows are stored on the server now. A row changed again meanwhile has a newer
            // "updated" and stays marked.
            for (AbstractModelObject row : changed) {
                CourseletDetailResult detail = (CourseletDetailResult) row;
                // Matching on updated clears only rows unchanged since they were read. For
                // example, a row read with updated 100 and saved again as 105 keeps transferState
                // 1.
                DataSource.exec("UPDATE CourseletDetailResult SET transferState = 0 WHERE id = ? AND updated = ?",
                        detail.getId(), detail.getUpdated());
            }

            // Once the upload has succeeded, local results are removed for every courselet of
            // every unit of the section, under the section's login.
            if (section != null) {
                for (CourseletUnit unit : section.getUnits()) {
                    for (Courselet courselet : unit.getCourselets()) {
                        deleteLocalResults(user, section.getLogin(), courselet.getId());
                    }
                }
            } else if (courseletId != null) {
                deleteLocalResults(user, login, courseletId);
            }

            // stored becomes true with the first row, so an answer with no rows and no deletion
            // sends no broadcast.
            for (int i = 0; i < results.length(); i++) {
                storeResult(results.getJSONObject(i));
                stored = true;
            }

            // Written only when every step above succeeded, in seconds rather than milliseconds.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_LAST_SYNC, System.currentTimeMillis() / 1000)
                    .apply();
        } catch (JSONException | IOException e) {
            Log.w("CourseletLoader", "sync failed", e);
        } finally {
            if (deletion || stored) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent(FragmentCourseletResults.BROADCAST_DELETE_FINISHED));
            }
        }
    }

    /**
     * Removes both the detail rows and the summary rows of one user, login and courselet.
     */
    private void deleteLocalResults(String user, String login, String courseletId) {
        DataSource.exec("DELETE FROM CourseletDetailResult WHERE user = ? AND login = ? AND courseletId = ?",
                user, login, courseletId);
        DataSource.exec("DELETE FROM CourseletResult WHERE user = ? AND login = ? AND courseletId = ?",
                user, login, courseletId);
    }

    /**
     * Stores one result row of the server's answer. A local row that changed again since the
     * upload keeps its own values.
     */
    private void storeResult(JSONObject json) throws JSONException {
        // getString throws for a missing login or courselet_id. That ends the sync: rows stored
        // before it remain, later rows are skipped and the last-sync time is not written.
        String login = json.getString("login");
        String courseletId = json.getString("courselet_id");

        CourseletDetailResult detail = CourseletDetailResult.findByCourseletIdLoginAndPage(
                login, courseletId, json.optString("page_id", ""));
        // Comparing with Integer.valueOf(1) avoids unboxing a null. Only a row still marked as
        // changed (1) keeps its values; any other value, null included, takes the server's values.
        if (!Integer.valueOf(1).equals(detail.getTransferState())) {
            detail.fillParams(json);
            detail.setTransferState(0);
            detail.save();
        }

        CourseletResult result = CourseletResult.findByCourseletIdAndLogin(login, courseletId);
        // A courselet new here and not done is newly assigned: it is unread until opened
        if (result.getId() == 0 && !json.optBoolean("completed")) {
            result.setUnread(1);
        }
        // The flags are only raised from the answer and never cleared, so a local started or
        // completed survives a server false.
        if (json.optBoolean("started")) {
            result.setStarted(true);
        }
        if (json.optBoolean("completed")) {
            result.setCompleted(true);
        }
        result.save();
    }

    /**
     * POST of a JSON body to baseUrl + path; the answer as text, or null when the status is not 200.
     */
    private String post(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status besides 200, other 2xx codes included, yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            FileUtility.copy(in, answer);
            in.close();
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

}
