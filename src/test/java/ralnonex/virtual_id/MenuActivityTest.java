/*
 * Robolectric tests of how the start screen compares the device id with imei.txt. With no file,
 * the id is written without dashes, Bluetooth permissions are requested and the badge list opens
 * with no dialog. With another id on file, a MismatchDialogFragment appears under tag "dialog" and
 * the file keeps its content.
 */
package ralnonex.virtual_id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.MismatchDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private Application app;
    private File imei;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Flow.setDeviceId();
        // The same name and folder as the app's imei.txt, so the test can seed it and read it
        // back.
        imei = new File(app.getFilesDir(), "imei.txt");
    }

    @Test
    public void firstStartKeepsDeviceIdAsksBluetoothAndOpensBadgeList() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Runs posted main-thread work, such as the fragment transaction and the next start,
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();

        // Written without the dashes of DEVICE_ID.
        assertEquals("1a2b3c4d5e6f7081", new String(Files.readAllBytes(imei.toPath()), StandardCharsets.UTF_8));
        ShadowActivity shadow = shadowOf(menu);
        assertArrayEquals(MenuActivity.bluetoothPermissions, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(BadgeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void anotherDeviceIdOnFileShowsMismatchDialog() throws Exception {
        // Seeded before the activity is built, so the check at start sees a different id.
        Files.write(imei.toPath(), "ffff0000ffff0000".getBytes(StandardCharsets.UTF_8));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("dialog") instanceof MismatchDialogFragment);
        // A mismatch leaves the file as it was.
        assertEquals("ffff0000ffff0000", new String(Files.readAllBytes(imei.toPath()), StandardCharsets.UTF_8));
    }
}
