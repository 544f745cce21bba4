/*
 * Test helpers shared by the Robolectric suites. They set the emulated ANDROID_ID, start
 * BadgeServer from stubs on the port of server_url, build an activity from a started intent, and
 * wait for work done on other threads by idling the main looper in a loop capped at 10 s.
 */
package ralnonex.virtual_id;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.BadgeServer;

/** Steps the tests share: the device id, the badge-server stand-in, and moving between screens. */
final class Flow {

    /**
     * addCard strips the dashes, and MenuActivityTest expects imei.txt to hold "1a2b3c4d5e6f7081".
     */
    static final String DEVICE_ID = "1a2b3c4d-5e6f-7081";

    static void setDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** The stand-in, on the port of the app's server_url. */
    static HttpServer startServer() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        return BadgeServer.start(Path.of("stubs/cards.txt"), port);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        // The unchecked cast lets the caller's assignment pick T; a wrong type fails at the call
        // site.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The newest activity started (the app's started intents are one stack), waiting for the
     * answers of other threads; the older ones are dropped.
     */
    static Intent next(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // An intent without a component keeps it waiting until an explicit start arrives.
        await(() -> shadow.peekNextStartedActivity() != null && shadow.peekNextStartedActivity().getComponent() != null);
        Intent intent = shadow.getNextStartedActivity();
        // Clearing means the next call only sees activities started after this one.
        shadow.clearNextStartedActivities();
        return intent;
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Each pass runs posted main-thread work, such as addCard's broadcast, then yields to
        // worker threads; past 10 s it fails with "timed out".
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
