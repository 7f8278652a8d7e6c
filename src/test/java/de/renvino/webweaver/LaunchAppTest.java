/*
 * Launches the app from its launcher intent under Robolectric and lets follow build each activity
 * that the current one starts, until none follows. It then walks the reached screen's view tree
 * for texts, prints them, draws the decor view into a PNG when it has a size, and checks that the
 * final screen is OnboardingActivity. TestHost.start supplies the context before the launch, and
 * TestHost.stop runs after the test.
 */
package de.renvino.webweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app through the manifest's launcher intent, follows
 * the screens it starts as Android would, and prints the screen it reaches with its texts.
 * A screenshot goes to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchAppTest {

    /**
     * Runs whether the test passed or failed, so the next test always begins with the host
     * stopped.
     */
    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    @Test
    public void launcherReachesOnboarding() throws Exception {
        Context context = TestHost.start();
        // The package manager resolves the launcher intent from the manifest; a null result means
        // no launcher activity was found, and the assertion below fails on it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // anything it starts on the way is already queued for follow.
        Activity activity = Robolectric.buildActivity(StartAppActivity.class, launch).setup().get();
        activity = follow(activity);

        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + activity.getClass().getSimpleName() + "\n" + texts);
        View root = activity.getWindow().getDecorView();
        // Before a layout pass the decor view can be 0 wide or high, and createBitmap rejects a
        // zero size, so in that case the screenshot is skipped.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream throws if the target directory does not exist, which fails the
            // test.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        assertEquals(OnboardingActivity.class, activity.getClass());
    }

    /** Starts each activity that the current one starts, until none follows within 3 s. */
    static Activity follow(Activity activity) throws InterruptedException {
        while (true) {
            // The 3 s window restarts for each new screen, so a chain of several screens can take
            // longer than 3 s in total.
            long end = System.currentTimeMillis() + 3000;
            Intent next = null;
            while (next == null && System.currentTimeMillis() < end) {
                // Idling the main looper runs the posted work that may start the next activity
                // before the queue is checked.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // The 20 ms pause gives work on other threads time to progress, giving roughly 150
                // checks per 3 s window.
                Thread.sleep(20);
            }
            // An intent without a component is implicit and names no class to build, so it ends
            // the chain like a timeout does.
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            try {
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels are listed as well; empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
