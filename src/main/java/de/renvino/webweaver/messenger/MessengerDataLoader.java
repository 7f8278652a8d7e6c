package de.renvino.webweaver.messenger;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

/**
 * Polls the messenger while a user is logged in (ApiJobService runs loadMessages). ApiResponse
 * stores the messages and calls newMessagesStored.
 */
public class MessengerDataLoader {

    private static final int MAX_INTERVAL = 300;

    /**
     * Seconds between two polls. It grows while the app is in the background and is reset to 10
     * on login, logout, return to the foreground and new messages.
     */
    public static int updateInterval = 10;
    private static boolean inForeground = false;

    public static void setInForeground(boolean foreground) {
        inForeground = foreground;
        if (foreground) {
            updateInterval = 10;
            ApiHandler.startMessageService(WebWeaverApplication.getContext());
        }
    }

    /**
     * Without a login and session there is nothing to poll.
     */
    public static boolean canServiceShutDown() {
        LoginStore store = LoginStore.getStaticInstance();
        return store.getCurrentLogin() == null || "".equals(store.getSessionId());
    }

    public static void loadMessages(Context context) {
        MessengerRequest.readQuickMessagesRequest(false).start(context);
    }

    /**
     * Seconds until the next poll; in the background the wait doubles up to five minutes.
     */
    public static int nextInterval() {
        if (!inForeground && updateInterval < MAX_INTERVAL) {
            updateInterval = Math.min(updateInterval * 2, MAX_INTERVAL);
        }
        return updateInterval;
    }

    /**
     * Tells the screens about new Message rows ("new-message").
     */
    public static void newMessagesStored(Context context) {
        updateInterval = 10;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("new-message"));
    }

    /**
     * Unread messages of the current login, for the badge.
     */
    public static int getTotalMessageCount() {
        return DataSource.getCount("Message", "user = ? AND unread = 1", LoginStore.getCurrentLoginString());
    }
}
