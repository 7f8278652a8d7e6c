/*
 * Browses the user's remote file storage through DatastorageRequest calls and shows the answers as
 * plain text rows. Requests are started and left; each result comes back in onApiSuccess, matched
 * by its intent action, and updates the list, the quota line, or moves a chained flow on.
 * folderStack holds the path of folder ids: entering a folder pushes, Back pops, and each change
 * reloads the folder. Each queued shared file passes three chained requests before the next one
 * starts, and a download chains a URL request into a file download.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.requests.DatastorageRequest;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.api.response.ApiResponse;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.Translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's file storage: folders and files with the quota. A folder opens on a tap and Back
 * leaves it; a file downloads on a tap; a long press deletes. Files shared to the app are uploaded
 * one after the other into the open folder (upload URL, upload, import).
 */
public class DataStorageActivity extends MasterActivity {

    /**
     * Login string read once in onCreate and passed to every storage request.
     */
    String login;

    /**
     * The ids of the opened folders, the open one last; empty at the root.
     */
    ArrayList<String> folderStack = new ArrayList<>();

    /**
     * Entries of the folder last loaded; showEntries adds one row per entry in order, so a row
     * position is the index of its entry here.
     */
    JSONArray entries = new JSONArray();
    ArrayAdapter<String> adapter;

    /**
     * Shared files still to upload, the one being uploaded and its session file.
     */
    ArrayList<String> uploads = new ArrayList<>();
    /**
     * Local path of the file being uploaded, set by uploadNext and read when its upload URL
     * arrives.
     */
    String uploadPath;
    /**
     * Session file built from the upload URL answer; its server id is imported once the upload
     * succeeds.
     */
    ApiFile uploadFile;

    /**
     * Name of the file being downloaded, used for the local target path and the finish toast.
     */
    String downloadName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_datastorage);

        login = LoginStore.getCurrentLoginString();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());

        ListView listEntries = findViewById(R.id.listEntries);
        listEntries.setAdapter(adapter);
        listEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(entries.optJSONObject(position));
            }
        });
        listEntries.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(entries.optJSONObject(position));
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        findViewById(R.id.buttonAddFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askFolderName();
            }
        });

        updateBackActivity();

        loadEntries();
        // The quota loads alongside the entries; its answer only sets the quota text and touches
        // no spinner.
        DatastorageRequest.getQuotaRequest(login).start(this);

        // Files shared to the app are taken over once.
        List<String> received = SharedData.getReceivedFiles();
        // received can be null when nothing was shared. Otherwise the stored list is replaced by
        // an empty one, so the same files are not queued again on the next start.
        if (received != null) {
            uploads.addAll(received);
            SharedData.setReceivedFiles(new ArrayList<String>());
        }
        SharedData.setDataReceived(false);

        // Does nothing when no shared file was queued.
        uploadNext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey("MENU_DATASTORAGE");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.buttonAddFolder, "datastorage_add_folder");
    }

    @Override
    public void onBackPressed() {
        // At the root Back leaves the screen; inside a folder it drops the last id and reloads the
        // parent, so the stack [a, b] becomes [a] and folder a is listed.
        if (folderStack.isEmpty()) {
            super.onBackPressed();
            return;
        }

        folderStack.remove(folderStack.size() - 1);
        loadEntries();
    }

    private String currentFolder() {
        // null stands for the root and is passed as the folder to the entries, add-folder and
        // import requests.
        return folderStack.isEmpty() ? null : folderStack.get(folderStack.size() - 1);
    }

    private void loadEntries() {
        // The spinner stays until the entries arrive or any request fails.
        showSpinner();
        DatastorageRequest.getEntriesRequest(login, currentFolder()).start(this);
    }

    private void showEntries(JSONObject result) throws JSONException {
        // Replaced before the rows are rebuilt, so the row positions and entries stay aligned.
        entries = result.getJSONArray("entries");

        adapter.clear();

        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);

            // Folders get a trailing slash; files get their size scaled by Formatter to a short
            // unit such as kB or MB.
            if ("folder".equals(entry.optString("type")))
                adapter.add(entry.optString("name") + "/");
            else
                adapter.add(entry.optString("name") + " (" + Formatter.formatShortFileSize(this, entry.optLong("size")) + ")");
        }

        adapter.notifyDataSetChanged();
    }

    private void openEntry(JSONObject entry) {
        if ("folder".equals(entry.optString("type"))) {
            // Entering pushes the folder id, and the reload then lists that folder.
            folderStack.add(entry.optString("id"));
            loadEntries();
        } else {
            // Stored before the request because download() and the finish toast need the name once
            // the URL answer arrives.
            downloadName = entry.optString("name");
            showSpinner();
            DatastorageRequest.getFileDownloadUrlRequest(login, entry.optString("id")).start(this);
        }
    }

    private void askFolderName() {
        final EditText editName = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle(Translator.getTranslation("datastorage_add_folder"))
                .setView(editName)
                .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so a name of only spaces counts as empty
                        // and is dropped without a request.
                        String name = editName.getText().toString().trim();

                        if (name.isEmpty())
                            return;

                        showSpinner();
                        // The folder is created inside the open folder; its success reloads the
                        // entries and the quota.
                        DatastorageRequest.addFolderRequest(login, currentFolder(), name, null).start(DataStorageActivity.this);
                    }
                })
                .setNegativeButton(Translator.getTranslation("alert_cancel"), null)
                .create()
                .show();
    }

    private void confirmDelete(final JSONObject entry) {
        new AlertDialog.Builder(this)
                .setMessage(Translator.getTranslation("confirm_delete"))
                .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSpinner();
                        // The entry's type is sent with its id, so folders and files use the same
                        // delete request.
                        DatastorageRequest.deleteDataRequest(login, entry.optString("type"), entry.optString("id")).start(DataStorageActivity.this);
                    }
                })
                .setNegativeButton(Translator.getTranslation("alert_cancel"), null)
                .create()
                .show();
    }

    /**
     * Starts the next shared file: first an upload URL for it.
     */
    private void uploadNext() {
        // An empty queue ends the chain; the import handler checks the same queue to choose
        // between the next upload and a final reload.
        if (uploads.isEmpty())
            return;

        // Takes the oldest path first, so files upload in the order they were shared.
        uploadPath = uploads.remove(0);

        showSpinner();
        // Only the file name goes to the server at this step; the full path waits in uploadPath
        // for the upload.
        FileRequest.getFileUploadUrlRequest(new File(uploadPath).getName()).start(this);
    }

    private void download(String url) {
        // The target is the datastorage folder in getFilesDir() plus the entry name, so two
        // downloads of the same name use the same path.
        File file = new File(new File(getFilesDir(), "datastorage"), downloadName);

        // FileRequest only builds messenger downloads, so the download intent goes to ApiHandler
        // directly, with the extras DownloadTask reads.
        Intent intent = new Intent("ACTION_DOWNLOAD_FILE");
        // The action is also in getApiIntentFilter, so the finished download comes back to
        // onApiSuccess.
        intent.putExtra(ApiHandler.EXTRA_SERVER_URL, url);
        intent.putExtra(ApiHandler.EXTRA_TARGET_PATH, file.getPath());
        ApiHandler.getInstance(this).requestIntent(intent);
    }

    /* api process */

    @Override
    protected IntentFilter getApiIntentFilter() {
        // Every action added here has a branch in onApiSuccess; a result whose action is missing
        // from the filter does not reach this screen.
        IntentFilter filter = super.getApiIntentFilter();

        filter.addAction("ACTION_DATASTORAGE_GET_ENTRIES");
        filter.addAction("ACTION_GET_QUOTA_DATASTORAGE");
        filter.addAction("ACTION_DATASTORAGE_ADD_FOLDER");
        filter.addAction("ACTION_DATASTORAGE_DELETE_DATA");
        filter.addAction("ACTION_DATASTORAGE_GET_FILE_DOWNLOAD_URL");
        filter.addAction("ACTION_DOWNLOAD_FILE");
        filter.addAction("ACTION_GET_FILE_UPLOAD_URL");
        filter.addAction("ACTION_UPLOAD_FILE");
        filter.addAction("ACTION_DATASTORAGE_IMPORT_SESSION_FILE");

        return filter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        String action = intent.getAction();

        try {
            if ("ACTION_DATASTORAGE_GET_ENTRIES".equals(action)) {
                hideSpinner();
                showEntries(ApiResponse.getResult(intent, "get_entries"));
            } else if ("ACTION_GET_QUOTA_DATASTORAGE".equals(action)) {
                // The quota comes from the quota object of the get_state result and is shown as
                // used / total, each scaled to a short unit.
                JSONObject quota = ApiResponse.getResult(intent, "get_state").getJSONObject("quota");
                ((TextView) findViewById(R.id.textQuota)).setText(Translator.getTranslation("datastorage_quota") + " "
                        + Formatter.formatShortFileSize(this, quota.optLong("used")) + " / "
                        + Formatter.formatShortFileSize(this, quota.optLong("total")));
            } else if ("ACTION_DATASTORAGE_ADD_FOLDER".equals(action) || "ACTION_DATASTORAGE_DELETE_DATA".equals(action)) {
                // Add and delete both refresh entries and quota; the spinner from the dialog stays
                // until the new entries arrive.
                loadEntries();
                DatastorageRequest.getQuotaRequest(login).start(this);
            } else if ("ACTION_DATASTORAGE_GET_FILE_DOWNLOAD_URL".equals(action)) {
                // The spinner stays on through the URL step and is hidden when the download
                // finishes or fails.
                download(ApiResponse.getResult(intent, "get_file_download_url").getString("url"));
            } else if ("ACTION_DOWNLOAD_FILE".equals(action)) {
                hideSpinner();
                Toast.makeText(this, Translator.getTranslation("download_finished") + " " + downloadName, Toast.LENGTH_LONG).show();
            } else if ("ACTION_GET_FILE_UPLOAD_URL".equals(action)) {
                // Step two of an upload: the URL answer becomes the session file that the local
                // file at uploadPath is sent to.
                uploadFile = new ApiFile(ApiResponse.getResult(intent, "get_file_upload_url"));
                FileRequest.uploadSessionFile(uploadFile, uploadPath).start(this);
            } else if ("ACTION_UPLOAD_FILE".equals(action)) {
                // Step three: the uploaded session file is imported into the folder that is open
                // when the upload finishes.
                DatastorageRequest.importSessionFileRequest(login, currentFolder(), uploadFile.getServerId(), null).start(this);
            } else if ("ACTION_DATASTORAGE_IMPORT_SESSION_FILE".equals(action)) {
                // After the last file the list and quota reload once; otherwise the next queued
                // file starts while the spinner stays up.
                if (uploads.isEmpty()) {
                    loadEntries();
                    DatastorageRequest.getQuotaRequest(login).start(this);
                } else {
                    uploadNext();
                }
            }
        } catch (JSONException e) {
            // An answer whose JSON cannot be read is only logged; the base handler below still
            // runs.
            e.printStackTrace();
        }

        super.onApiSuccess(intent);
    }

    @Override
    public void onApiFailed(Intent intent) {
        // Any failed request hides the spinner; a failure inside the upload chain starts no
        // further upload, and the remaining paths stay queued.
        hideSpinner();

        super.onApiFailed(intent);
    }
}
