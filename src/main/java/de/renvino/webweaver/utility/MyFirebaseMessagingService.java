/*
 * Turns incoming Firebase Cloud Messaging pushes into status-bar notifications and keeps the
 * current registration token in LoginStore. onMessageReceived logs the payload and hands the whole
 * message to sendNotification. That method merges the data entries into one JSON object and
 * chooses an action extra from it. It then builds a notification whose tap opens StartAppActivity
 * with those extras. The channel id created there must match the one set on the builder.
 */
package de.renvino.webweaver.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.renvino.webweaver.R;
import de.renvino.webweaver.StartAppActivity;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessaging";
    /**
     * Intent extra key. Its value is one of the five NOTIFICATION_ constants below, and
     * StartAppActivity can read it to decide what to open.
     */
    public static final String EXTRA_NOTIFICATION_ACTION = "EXTRA_NOTIFICATION_ACTION";
    public static final int NOTIFICATION_EMAIL = 1;
    public static final int NOTIFICATION_COURSELET_STATUS_RESULTS = 2;
    public static final int NOTIFICATION_COURSELET_STATUS_MY_COURSES = 3;
    public static final int NOTIFICATION_COURSELET_STATUS_REFRESH = 4;
    public static final int NOTIFICATION_MESSENGER = 5;

    /**
     * We received a new token from firebase
     *
     * @param token The new token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Saves the new token under the same preference that the LoginStore constructor fills from
        // FirebaseMessaging.getToken(), so whichever arrives last is kept.
        LoginStore.getInstance(getApplicationContext()).setFirebaseToken(token);
    }

    /**
     * Received notification. Prepare and display.
     *
     * @param remoteMessage Firebase message object
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        sendNotification(remoteMessage);

    }

    /**
     * Create notification
     *
     * @param remoteMessage Firebase object with payload
     */
    public void sendNotification(RemoteMessage remoteMessage) {
        String appName = getString(R.string.app_name);

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyManager != null) {
            // The same id is passed to setChannelId below. Creating a channel that already exists
            // does not add a second one.
            String id = "channel_01";
            NotificationChannel mChannel = new NotificationChannel(id, appName, NotificationManager.IMPORTANCE_HIGH);
            mNotifyManager.createNotificationChannel(mChannel);
        }

        Intent startNotificationIntent = new Intent(this, StartAppActivity.class);
        Log.i("data", remoteMessage.getData().toString());

        String notificationText = getString(R.string.app_name);
        // Collects every data entry as a string. The value of a "ww" entry is parsed as JSON and
        // its keys are copied to the top level, where they replace entries of the same name copied
        // earlier. For example, ww = {"type":13} adds type 13 as a number.
        JSONObject wwData = new JSONObject();
        if (remoteMessage.getData().size() > 0) {
            for (String key : remoteMessage.getData().keySet()) {
                if (key.equals("message")) {
                    startNotificationIntent.putExtra("messageText", remoteMessage.getData().get(key));
                    notificationText = remoteMessage.getData().get(key);
                }
                try {
                    wwData.put(key, remoteMessage.getData().get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (key.equals("ww")) {
                    try {
                        // A "ww" value that is not valid JSON throws JSONException here. It is
                        // only logged, so the raw string stays in wwData.
                        JSONObject wwDataJson = new JSONObject(Objects.requireNonNull(remoteMessage.getData().get(key)));
                        for (Iterator<String> it = wwDataJson.keys(); it.hasNext(); ) {
                            String jsonKey = it.next();
                            wwData.put(jsonKey, wwDataJson.get(jsonKey));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // The merged object travels to the activity as a single JSON string extra.
        startNotificationIntent.putExtra("ww", wwData.toString());

        int notificationCount = 0;
        try {
            if (wwData.has("type")) {
                // If "type" is not numeric, getInt throws. That skips the messenger and count
                // checks as well, so the count stays 0.
                int type = wwData.getInt("type");
                if (type == -100) {
                    startNotificationIntent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_COURSELET_STATUS_RESULTS);
                } else if (type == 42) {
                    startNotificationIntent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_COURSELET_STATUS_MY_COURSES);
                } else if (type == -101) {
                    startNotificationIntent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_COURSELET_STATUS_REFRESH);
                } else if (type == 13) {
                    startNotificationIntent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_EMAIL);
                }
            }
            // Checked after the type mapping, so a messenger object replaces any action chosen
            // from the type.
            if (wwData.has("object") && "messenger".equals(wwData.getString("object"))) {
                startNotificationIntent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_MESSENGER);
            }
            if (wwData.has("count")) {
                notificationCount = wwData.getInt("count");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        startNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (remoteMessage.getNotification() != null) {
            // The notification body replaces a "messageText" taken from the data "message" entry
            // earlier.
            startNotificationIntent.putExtra("messageText", remoteMessage.getNotification().getBody());
        }
        // Using the sent time as the request code keeps pushes apart. Intents that differ only in
        // extras would otherwise share one PendingIntent and show stale extras.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, (int) remoteMessage.getSentTime(),
                startNotificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Uri notifySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingNotificationIntent).setSound(notifySound);
        mBuilder.setWhen(System.currentTimeMillis());

        mBuilder.setChannelId("channel_01");

        // The text is decided in this order, with later steps winning. The app name comes first,
        // then the data "message". After that come the notification's non-empty title and body,
        // and last the data "message" again with expanded big-text style.
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(notificationText);

        if (remoteMessage.getNotification() != null) {
            if (remoteMessage.getNotification().getTitle() != null && !remoteMessage.getNotification().getTitle().isEmpty()) {
                mBuilder.setContentTitle(remoteMessage.getNotification().getTitle());
            }

            if (remoteMessage.getNotification().getBody() != null && !remoteMessage.getNotification().getBody().isEmpty()) {
                mBuilder.setContentText(remoteMessage.getNotification().getBody());
            }
        }

        if (remoteMessage.getData().size() > 0) {
            for (String key : remoteMessage.getData().keySet()) {
                if (key.equals("message")) {
                    mBuilder.setContentText(remoteMessage.getData().get(key)).setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get(key)));
                }
            }

        }
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        if (mNotifyManager != null) {
            // The badge number is the payload count minus the numbers already shown by this app's
            // active notifications. For example, count 5 with active numbers 2 and 1 gives 2, and
            // no "count" with one active number 3 gives -3.
            StatusBarNotification[] activeNotifications = mNotifyManager.getActiveNotifications();
            for (StatusBarNotification activeNotification : activeNotifications) {
                notificationCount -= activeNotification.getNotification().number;
            }
            mBuilder.setNumber(notificationCount);

            // The id comes from the sent time, so a repeat post of the same message replaces its
            // notification, while other messages stack.
            mNotifyManager.notify((int) (remoteMessage.getSentTime() - 1500000000), mBuilder.build());
        }
    }

}
