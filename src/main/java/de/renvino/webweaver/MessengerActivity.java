/*
 * Runs a two-state messenger screen, switched by the partner field: a list of conversation
 * partners read from the local DataSource, and the conversation with one chosen partner. onCreate
 * builds both lists, shows the partners at once, and starts the users and history requests plus a
 * message load. API answers, and "new-message" local broadcasts received while resumed, redraw
 * whichever state is open through refresh(). Sending stores the Message locally before its request
 * starts, so the conversation redraw shows it immediately.
 */
package de.renvino.webweaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The messenger: the partners (users and groups) and the conversation with one of them, read from
 * the stored Message rows. A tap on a message with an attachment downloads it.
 */
public class MessengerActivity extends MasterActivity {

    /**
     * Read once in onCreate. Every DataSource query uses it as the "user" column, and it labels
     * one's own messages in the conversation.
     */
    String login;

    /**
     * Kept parallel to partnerAdapter: index i here is row i in the list view, which is how the
     * click listener finds the tapped user. Both are rebuilt together in showPartners.
     */
    ArrayList<User> partners = new ArrayList<>();
    /**
     * Parallel to messageAdapter in the same way; both are rebuilt together and in sorted order by
     * showConversation.
     */
    ArrayList<Message> messages = new ArrayList<>();

    ArrayAdapter<String> partnerAdapter;
    ArrayAdapter<String> messageAdapter;

    /**
     * The partner of the open conversation, null while the partners are listed.
     */
    User partner = null;

    /**
     * This layout and listPartners are toggled so that only one of the two states is visible.
     */
    View layoutConversation;
    ListView listPartners;
    EditText editMessage;

    /**
     * Set when a download starts and read by the success toast. A second download started before
     * the first answers overwrites it.
     */
    String downloadName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messenger);

        // Must be read before showPartners, because its queries filter by this login.
        login = LoginStore.getCurrentLoginString();

        layoutConversation = findViewById(R.id.layoutConversation);
        editMessage = findViewById(R.id.editMessage);

        // Both adapters start empty and are filled only by showPartners and showConversation.
        partnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        messageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());

        listPartners = findViewById(R.id.listPartners);
        listPartners.setAdapter(partnerAdapter);
        listPartners.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // partner must be set before showConversation, which reads its login. A non-null
                // partner also makes refresh and back act on the conversation.
                partner = partners.get(position);
                showConversation();
            }
        });

        ListView listMessages = findViewById(R.id.listMessages);
        listMessages.setAdapter(messageAdapter);
        listMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = messages.get(position);

                // Only a message with a non-empty import session file counts as an attachment; a
                // tap on any other message does nothing. The spinner is hidden on the download's
                // success or in onApiFailed.
                if (message.getImportSessionFile() != null && !message.getImportSessionFile().isEmpty()) {
                    downloadName = message.getFileName();
                    showSpinner();
                    FileRequest.downloadMessengerAttachment(message).start(MessengerActivity.this);
                }
            }
        });

        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        updateBackActivity();

        // Stored partners are listed before any request answers, so the screen is not empty while
        // loading.
        showPartners();

        // The users answer arrives as ACTION_GET_MESSENGER_USERS and redraws the partner list in
        // onApiSuccess.
        MessengerRequest.getUsersRequest().start(this);
        MessengerRequest.getHistoryRequest().start(this);
        MessengerDataLoader.loadMessages(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey("MENU_MESSENGER");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.buttonSend, "button_send");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver exists only between onResume and onPause. Broadcasts sent while paused are
        // not received, and resuming does not redraw by itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNewMessageReceiver, new IntentFilter("new-message"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewMessageReceiver);
    }

    private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public void onBackPressed() {
        // Inside a conversation, back returns to the partner list instead of leaving the activity.
        if (partner == null) {
            super.onBackPressed();
            return;
        }

        partner = null;
        showPartners();
    }

    private void refresh() {
        if (partner == null)
            showPartners();
        else
            showConversation();
    }

    private static String getName(User user) {
        // Prefers a non-empty full name and falls back to the login. For example, a full name of
        // "" with login "abc" gives "abc".
        return user.getFullname() != null && !user.getFullname().isEmpty() ? user.getFullname() : user.getLogin();
    }

    /**
     * The stored partners of the current login, each with its number of unread messages.
     */
    private void showPartners() {
        partners.clear();
        partnerAdapter.clear();

        // One User row per partner stored for this login. The row is kept in partners at the same
        // index as its label in the adapter.
        for (AbstractModelObject row : DataSource.readList("User", "user = ?", login)) {
            User user = (User) row;
            partners.add(user);

            // One count query per partner. With 3 unread messages the label is "Name (3)"; with 0
            // it is just "Name".
            int unread = DataSource.getCount("Message", "user = ? AND partnerLogin = ? AND unread = 1", login, user.getLogin());
            partnerAdapter.add(unread > 0 ? getName(user) + " (" + unread + ")" : getName(user));
        }

        partnerAdapter.notifyDataSetChanged();

        layoutConversation.setVisibility(View.GONE);
        listPartners.setVisibility(View.VISIBLE);
    }

    /**
     * The messages with the open partner, oldest first. Showing them marks them as read.
     */
    private void showConversation() {
        // Every message with this partner is marked read before updateBadges runs, so the badges
        // count after the change.
        DataSource.exec("UPDATE Message SET unread = 0 WHERE user = ? AND partnerLogin = ?", login, partner.getLogin());
        updateBadges();

        messages.clear();
        messageAdapter.clear();

        for (AbstractModelObject row : DataSource.readList("Message", "user = ? AND partnerLogin = ?", login, partner.getLogin()))
            messages.add((Message) row);

        // readList's order is not relied on; the messages are sorted here by time, ascending.
        // Collections.sort is stable, so messages with equal times keep their read order.
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                return Long.compare(m1.getTime(), m2.getTime());
            }
        });

        for (Message message : messages) {
            // Own messages are prefixed with the login, others with the sender, e.g. "anna: Hi".
            String text = (message.getFromMe() ? login : message.getSender()) + ": " + message.getText();

            // Any message with a file name shows it on its own line in brackets.
            if (message.getFileName() != null)
                text += "\n[" + message.getFileName() + "]";

            // The error text is how a failed send becomes visible in the conversation.
            if (message.getErrorText() != null && !message.getErrorText().isEmpty())
                text += "\n" + message.getErrorText();

            messageAdapter.add(text);
        }

        messageAdapter.notifyDataSetChanged();

        ((TextView) findViewById(R.id.textPartner)).setText(getName(partner));

        listPartners.setVisibility(View.GONE);
        layoutConversation.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the message first; the answer then gives it its server id (or its error).
     */
    private void sendMessage() {
        // Trimmed first, so input of only spaces sends nothing.
        String text = editMessage.getText().toString().trim();

        if (text.isEmpty())
            return;

        Message message = new Message();
        message.setPartnerLogin(partner.getLogin());
        message.setFromMe(true);
        message.setText(text);
        // Seconds since the epoch, the same unit the conversation sort compares.
        message.setTime(System.currentTimeMillis() / 1000);
        message.save();

        // Success and failure both arrive as ACTION_SEND_QUICK_MESSAGE, and both call refresh.
        MessengerRequest.sendQuickMessageRequest(message).start(this);

        // The field is cleared before the redraw, which now includes the stored message.
        editMessage.setText("");
        showConversation();
    }

    /* api process */

    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter filter = super.getApiIntentFilter();

        // Only the actions added here, plus those of the superclass filter, reach onApiSuccess and
        // onApiFailed.
        filter.addAction("ACTION_GET_MESSENGER_USERS");
        filter.addAction("ACTION_SEND_QUICK_MESSAGE");
        filter.addAction("ACTION_DOWNLOAD_FILE");

        return filter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        String action = intent.getAction();

        if ("ACTION_GET_MESSENGER_USERS".equals(action)) {
            // The list is only redrawn while it is visible. Inside a conversation, it is rebuilt
            // when back is pressed.
            if (partner == null)
                showPartners();
        } else if ("ACTION_SEND_QUICK_MESSAGE".equals(action)) {
            refresh();
        } else if ("ACTION_DOWNLOAD_FILE".equals(action)) {
            hideSpinner();
            // Uses the name stored when the attachment was tapped.
            Toast.makeText(this, Translator.getTranslation("download_finished") + " " + downloadName, Toast.LENGTH_LONG).show();
        }

        super.onApiSuccess(intent);
    }

    @Override
    public void onApiFailed(Intent intent) {
        // Hidden on any failed action, which covers a failed download.
        hideSpinner();

        // A failed message shows its error text in the conversation.
        if ("ACTION_SEND_QUICK_MESSAGE".equals(intent.getAction()))
            refresh();

        super.onApiFailed(intent);
    }
}
