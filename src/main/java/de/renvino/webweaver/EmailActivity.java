/*
 * Runs a mail screen with three panels, list, read and compose; showList, showEmail and
 * showCompose each make their own panel visible and hide the other two. The list panel reuses one
 * adapter for folders or messages, and folderId decides which. Requests go out through
 * EmailRequest and come back in onApiSuccess by action. Folder and message lists refill the
 * adapter, a read fills the message panel with one button per attachment, and an attachment tap
 * chains an export request into a file download.
 */
package de.renvino.webweaver;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.requests.EmailRequest;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.api.response.ApiResponse;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.Translator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mailbox: the folders, the messages of one folder, one message with its attachments, and a
 * compose form. Back steps from a message or the form to the list, and from a folder to the
 * folders.
 */
public class EmailActivity extends MasterActivity implements View.OnClickListener {

    /**
     * A true boolean extra opens the compose form addressed to the tutor.
     */
    public static final String KEY_START_WITH_COMPOSE = "KEY_START_WITH_COMPOSE";

    View layoutList;
    View layoutRead;
    View layoutCompose;
    LinearLayout layoutAttachments;

    EditText editTo;
    EditText editSubject;
    EditText editBody;

    ArrayAdapter<String> adapter;

    JSONArray folders = new JSONArray();
    JSONArray emails = new JSONArray();

    /**
     * The open folder, null while the folders are listed.
     */
    String folderId = null;
    /**
     * Id of the message opened last, sent with folderId when one of its attachments is exported.
     */
    String messageId = null;

    /**
     * Name of the attachment whose export is running, used for its local file.
     */
    String attachmentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email);

        layoutList = findViewById(R.id.layoutList);
        layoutRead = findViewById(R.id.layoutRead);
        layoutCompose = findViewById(R.id.layoutCompose);
        layoutAttachments = findViewById(R.id.layoutAttachments);

        editTo = findViewById(R.id.editEmailTo);
        editSubject = findViewById(R.id.editEmailSubject);
        editBody = findViewById(R.id.editEmailBody);

        findViewById(R.id.buttonCompose).setOnClickListener(this);
        findViewById(R.id.buttonSendEmail).setOnClickListener(this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());

        ListView listEmail = findViewById(R.id.listEmail);
        listEmail.setAdapter(adapter);
        listEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position);
            }
        });

        updateBackActivity();

        showSpinner();
        // The folders load on every start; a requested compose form opens over the list at once
        // while they load.
        EmailRequest.getFoldersRequest().start(this);

        // Compose then starts with the stored moderator login as recipient and empty subject and
        // body.
        if (getIntent().getBooleanExtra(KEY_START_WITH_COMPOSE, false))
            showCompose(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_LOGIN"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey("MENU_EMAIL");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.buttonCompose, "email_compose");
        translateTextView(R.id.buttonSendEmail, "button_send");

        editTo.setHint(Translator.getTranslation("email_to"));
        editSubject.setHint(Translator.getTranslation("email_subject"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonCompose:
                // The compose button opens a blank form, clearing any text typed before.
                showCompose("");
                break;
            case R.id.buttonSendEmail:
                showSpinner();
                // Only the recipient is trimmed; subject and body go as typed. The spinner stays
                // until the send succeeds or fails.
                EmailRequest.sendEmailRequest(
                        editTo.getText().toString().trim(),
                        editSubject.getText().toString(),
                        editBody.getText().toString(),
                        null).start(this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A read or compose panel closes first and keeps folderId, so the next Back goes from a
        // folder's messages to the folders, and the one after leaves the screen.
        if (layoutList.getVisibility() != View.VISIBLE) {
            showList();
        } else if (folderId != null) {
            folderId = null;
            // The folder rows come from the cached folders array, so no request is made.
            fillList();
        } else {
            super.onBackPressed();
        }
    }

    private void showList() {
        layoutList.setVisibility(View.VISIBLE);
        layoutRead.setVisibility(View.GONE);
        layoutCompose.setVisibility(View.GONE);
    }

    private void showCompose(String recipient) {
        editTo.setText(recipient);
        editSubject.setText("");
        editBody.setText("");

        layoutList.setVisibility(View.GONE);
        layoutRead.setVisibility(View.GONE);
        layoutCompose.setVisibility(View.VISIBLE);
    }

    /**
     * Lists the folders, or the messages of the open folder.
     */
    private void fillList() {
        adapter.clear();

        // folderId picks both the array and the row format: a folder row reads name and unread
        // count, such as "Inbox (3)", and a message row puts the subject over the sender.
        JSONArray items = folderId == null ? folders : emails;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);

            if (folderId == null)
                adapter.add(item.optString("name") + " (" + item.optInt("unread") + ")");
            else
                adapter.add(item.optString("subject") + "\n" + item.optString("from"));
        }

        adapter.notifyDataSetChanged();
    }

    private void onListItemClick(int position) {
        showSpinner();

        // folderId stays null at this point; ACTION_GET_EMAILS sets it from the intent's
        // EXTRA_STRING when the messages arrive.
        if (folderId == null) {
            JSONObject folder = folders.optJSONObject(position);
            EmailRequest.getEmailsRequest(folder.optString("id")).start(this);
        } else {
            JSONObject email = emails.optJSONObject(position);
            // Kept so the attachment buttons can export from this message.
            messageId = email.optString("id");
            EmailRequest.readEmailRequest(0, folderId, messageId).start(this);
        }
    }

    private void showEmail(JSONObject message) {
        ((TextView) findViewById(R.id.textEmailHeader)).setText(
                message.optString("from") + "\n" + message.optString("subject"));
        ((TextView) findViewById(R.id.textEmailBody)).setText(message.optString("body"));

        // Buttons from the message shown before are removed first.
        layoutAttachments.removeAllViews();

        JSONArray attachments = message.optJSONArray("attachments");

        // A message without an attachments array leaves the panel empty.
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            final JSONObject attachment = attachments.optJSONObject(i);

            Button button = new Button(this);
            button.setText(attachment.optString("name"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored at tap time so downloadAttachment and the finish toast can use it
                    // once the export answer arrives.
                    attachmentName = attachment.optString("name");
                    showSpinner();
                    EmailRequest.exportSessionFileRequest(folderId, messageId, attachment.optString("id")).start(EmailActivity.this);
                }
            });

            layoutAttachments.addView(button);
        }

        layoutList.setVisibility(View.GONE);
        layoutCompose.setVisibility(View.GONE);
        layoutRead.setVisibility(View.VISIBLE);
    }

    /**
     * Downloads the exported attachment into the app's email folder.
     */
    private void downloadAttachment(String url) {
        // The local path comes from FileRequest.createEmailPath for the stored attachment name.
        File file = FileRequest.createEmailPath(this, attachmentName);

        // FileRequest only builds messenger downloads, so the download intent goes to ApiHandler
        // directly, with the extras DownloadTask reads.
        Intent intent = new Intent("ACTION_DOWNLOAD_FILE");
        // ACTION_DOWNLOAD_FILE is also in getApiIntentFilter, so the finished download reaches
        // onApiSuccess.
        intent.putExtra(ApiHandler.EXTRA_SERVER_URL, url);
        intent.putExtra(ApiHandler.EXTRA_TARGET_PATH, file.getPath());
        ApiHandler.getInstance(this).requestIntent(intent);
    }

    /* api process */

    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter filter = super.getApiIntentFilter();

        filter.addAction("ACTION_GET_EMAIL_FOLDERS");
        filter.addAction("ACTION_GET_EMAILS");
        filter.addAction("ACTION_READ_EMAIL");
        filter.addAction("ACTION_SEND_EMAIL");
        filter.addAction("ACTION_EXPORT_SESSION_FILE_EMAIL");
        filter.addAction("ACTION_DOWNLOAD_FILE");

        return filter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        String action = intent.getAction();

        try {
            if ("ACTION_GET_EMAIL_FOLDERS".equals(action)) {
                hideSpinner();
                // The folders are cached on each answer, but the list is redrawn only while no
                // folder is open, so an open folder's messages stay shown.
                folders = ApiResponse.getResult(intent, "get_folders").getJSONArray("folders");
                if (folderId == null)
                    fillList();
            } else if ("ACTION_GET_EMAILS".equals(action)) {
                hideSpinner();
                // The open folder is set only when its messages arrive, so a failed request leaves
                // the folder list as it was.
                folderId = intent.getStringExtra("EXTRA_STRING");
                emails = ApiResponse.getResult(intent, "get_messages").getJSONArray("messages");
                fillList();
            } else if ("ACTION_READ_EMAIL".equals(action)) {
                hideSpinner();
                showEmail(ApiResponse.getResult(intent, "read_message").getJSONObject("message"));
            } else if ("ACTION_SEND_EMAIL".equals(action)) {
                hideSpinner();
                // After sending, the list panel returns; the form keeps its text until the next
                // showCompose clears it.
                Toast.makeText(this, Translator.getTranslation("email_sent"), Toast.LENGTH_LONG).show();
                showList();
            } else if ("ACTION_EXPORT_SESSION_FILE_EMAIL".equals(action)) {
                // The spinner stays on through the export and the download and is hidden by the
                // download result or any failure.
                downloadAttachment(ApiResponse.getResult(intent, "export_session_file").getString("url"));
            } else if ("ACTION_DOWNLOAD_FILE".equals(action)) {
                hideSpinner();
                Toast.makeText(this, Translator.getTranslation("download_finished") + " " + attachmentName, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onApiSuccess(intent);
    }

    @Override
    public void onApiFailed(Intent intent) {
        // Any failed request hides the spinner and leaves the panels as they were.
        hideSpinner();

        super.onApiFailed(intent);
    }
}
