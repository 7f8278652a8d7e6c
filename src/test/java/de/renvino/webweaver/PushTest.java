/*
 * Robolectric tests that drive the Firebase messaging service directly, with the test host started
 * before each test and stopped after it. One test hands the service a new token, drops the cached
 * LoginStore singleton by reflection and reads the token back from a freshly built store. The
 * other sends three data payloads, reads the notification each one posts, follows its tap intent
 * through StartAppActivity and checks which screen that start opens next.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.MyFirebaseMessagingService;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages: the token, the notification and where a tap on it leads. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context context;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    @Test
    public void newTokenIsKeptForTheNextStart() throws Exception {
        service.onNewToken("token-1");

        // Clearing the static mInstance field makes getInstance build a new LoginStore, so the
        // assertion holds only if the token outlived the in-memory instance, as it must across a
        // restart.
        Field store = LoginStore.class.getDeclaredField("mInstance");
        store.setAccessible(true);
        store.set(null, null);
        assertEquals("token-1", LoginStore.getInstance(context).getFirebaseToken());
    }

    @Test
    public void tappedNotificationOpensMessengerEmailOrStatusBoard() throws Exception {
        MessengerTest.login(context, MessengerTest.ANNA, "anna123");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Each row holds a data key, its value and the screen a tap should reach; the screen's
        // class name is also put into the message text, so each notification can be told apart
        // from the others.
        Object[][] pushes = {
                {"object", "messenger", MessengerActivity.class},
                {"ww", "{\"type\":13}", EmailActivity.class},
                {"type", "-100", CourseletStatusActivity.class},
        };
        for (Object[] push : pushes) {
            service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                    .addData("message", "New for " + push[2]).addData((String) push[0], (String) push[1]).build());
            // Index 0 is read, and the text check on the next line confirms it is the notification
            // just posted for this row.
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("New for " + push[2], shadowOf(notification).getContentText());

            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            notification.contentIntent.cancel();
            assertEquals(StartAppActivity.class.getName(), tap.getComponent().getClassName());
            // A tap always lands on StartAppActivity first; running that activity with the tap
            // intent is what starts the target screen, which MessengerTest.started then returns.
            Robolectric.buildActivity(StartAppActivity.class, tap).setup();
            Intent next = MessengerTest.started((Class<?>) push[2]);

            if (push[2] == MessengerActivity.class) {
                MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class, next).setup().get();
                // For the messenger row the screen is also opened, and the test waits until its
                // partner list holds two entries.
                TestHost.waitFor(() -> MessengerTest.items(messenger, R.id.listPartners).size() == 2);
            } else if (push[2] == CourseletStatusActivity.class) {
                // A missing extra would read as the default 0 and fail, so this checks that the
                // status-board start carries the results action.
                assertEquals(MyFirebaseMessagingService.NOTIFICATION_COURSELET_STATUS_RESULTS, next.getIntExtra("EXTRA_NOTIFICATION_ACTION", 0));
            }
        }
    }
}
