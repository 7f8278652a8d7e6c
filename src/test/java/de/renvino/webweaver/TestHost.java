package de.renvino.webweaver;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Plays the part of the Android host under Robolectric: starts the manifest's providers once per
 * test (a device starts them at launch) and runs the stub server that stands in for the servers.
 */
public final class TestHost {

    private static StubServer server;
    private static ContentProviderClient[] providers;

    private TestHost() {
    }

    /** Starts the stub server with a fresh seed and the providers of the manifest. */
    public static Context start() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(8765, "stubs/seed.json");
        Context context = RuntimeEnvironment.getApplication();
        providers = new ContentProviderClient[] {
                context.getContentResolver().acquireContentProviderClient("de.renvino.webweaver.firebaseinitprovider"),
                context.getContentResolver().acquireContentProviderClient("de.renvino.webweaver.com.squareup.picasso")
        };
        return context;
    }

    /** Releases what start() took and forgets the app's singletons, as a new process would. */
    public static void stop() throws Exception {
        for (ContentProviderClient client : providers) {
            if (client != null) {
                client.close();
            }
        }
        // a sync or download still running belongs to this test's process
        Object loader = field("de.renvino.webweaver.courselets.CourseletLoader", "mInstance").get(null);
        if (loader != null) {
            ExecutorService executor = (ExecutorService) field(loader.getClass().getName(), "executor").get(loader);
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        reset("de.renvino.webweaver.courselets.CourseletLoader", "mInstance");
        FirebaseApp.clearInstancesForTest();
        reset("de.renvino.webweaver.utility.LoginStore", "mInstance");
        reset("de.renvino.webweaver.api.ApiHandler", "mInstance");
        // the receivers of this test's activities must not hear the next test's broadcasts
        reset("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance");
        reset("de.renvino.webweaver.utility.LoginStore", "urlHostRequest");
        de.renvino.webweaver.api.ApiHandler.numberOfRetries = 0;
        server.stop();
        server = null;
    }

    public static StubServer server() {
        return server;
    }

    /** Runs the main looper until the condition holds (answers come from real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    private static void reset(String className, String fieldName) throws Exception {
        field(className, fieldName).set(null, null);
    }

    private static Field field(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }
}
