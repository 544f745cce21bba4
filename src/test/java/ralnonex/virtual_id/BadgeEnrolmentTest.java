/*
 * Robolectric tests that drive the real screens, from MenuActivity through the badge list and the
 * add screen, against a local HTTP badge server started per test from stubs/cards.txt. Each test
 * sets the device id, moves between activities with Flow.next and Flow.launch, and checks the rows
 * shown, CardStorage's lists and client.txt. GOOD01, GOOD02 and GOOD04 enrol; NOPE, a second
 * GOOD02 and OLD003 are refused with error1, error2 and error3; and a stopped server gives
 * errorDefault.
 */
package ralnonex.virtual_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralnonex.virtual_id.Flow.launch;
import static ralnonex.virtual_id.Flow.next;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import unnamed.CardStorage;

/** The badge list, adding a badge by token, and by link. */
@RunWith(RobolectricTestRunner.class)
public class BadgeEnrolmentTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Flow.setDeviceId();
        server = Flow.startServer();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    /** The app as started from its launcher, up to the add screen. */
    private ActivityController<AddActivity> openAddScreen() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        BadgeActivity list = launch(next(menu));
        list.findViewById(R.id.add_badge2).performClick();
        return Robolectric.buildActivity(AddActivity.class, next(list)).setup();
    }

    private AddActivity openAdd() throws Exception {
        return openAddScreen().get();
    }

    /**
     * Local checks answer at once, while a server answer arrives later through the broadcast, so
     * callers wait for it where needed.
     */
    private static void submit(AddActivity add, String token, String designation) {
        add.tokenField.setText(token);
        add.designationField.setText(designation);
        add.saveButton.performClick();
    }

    /**
     * Each row holds the pictogram ImageView at child 0 and, at child 1, two TextViews:
     * designation, then uid.
     */
    private static String[] row(BadgeActivity list, int index) {
        LinearLayout row = (LinearLayout) ((LinearLayout) list.findViewById(R.id.list_virtual_id)).getChildAt(index);
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        return new String[]{((TextView) texts.getChildAt(0)).getText().toString(), ((TextView) texts.getChildAt(1)).getText().toString()};
    }

    private static ImageView pictogram(BadgeActivity list, int index) {
        LinearLayout row = (LinearLayout) ((LinearLayout) list.findViewById(R.id.list_virtual_id)).getChildAt(index);
        return (ImageView) row.getChildAt(0);
    }

    @Test
    public void tokenWithDesignationAndPictogramIsEnrolledAndListed() throws Exception {
        AddActivity add = openAdd();
        // as the pictogram picker hands it back
        add = launch(new Intent(add, AddActivity.class).putExtra("designation", "").putExtra("token", "").putExtra("picto", "icone2"));
        // The typed token and designation replace the empty extras, while the picked "icone2"
        // stays.
        submit(add, "GOOD02", "Garage");

        BadgeActivity list = launch(next(add));
        assertEquals(View.GONE, list.findViewById(R.id.no_card_list).getVisibility());
        // The uid shown comes from the server's entry for GOOD02, not from the token.
        assertEquals(Arrays.asList("Garage", "99111213141516"), Arrays.asList(row(list, 0)));
        assertEquals(R.drawable.icone2, shadowOf(pictogram(list, 0).getDrawable()).getCreatedFromResId());
        String clientFile = new String(Files.readAllBytes(new File(list.getFilesDir(), "client.txt").toPath()));
        // keepCard appends each entry followed by "|"; the file ends with the Base64 of the uid
        // shown.
        assertTrue(clientFile.endsWith(Base64.getEncoder().encodeToString("99111213141516".getBytes()) + "|"));
    }

    @Test
    public void cardsAddedOneAfterTheOtherAreListedAlsoAfterRestart() throws Exception {
        AddActivity add = openAdd();
        submit(add, "GOOD01", "Main door");
        // next() also clears the started intents, so the second openAdd starts from an empty
        // stack.
        next(add);
        add = openAdd();
        submit(add, "GOOD02", "Garage");
        assertEquals(2, ((LinearLayout) ((BadgeActivity) launch(next(add))).findViewById(R.id.list_virtual_id)).getChildCount());

        // Drops the lists in memory but keeps the context, so the list read next comes from what
        // flush() stored, in enrolment order.
        CardStorage.release();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        BadgeActivity list = launch(next(menu));
        assertEquals("Main door", row(list, 0)[0]);
        assertEquals("Garage", row(list, 1)[0]);
    }

    @Test
    public void emptyFieldOrNoNetworkIsRefusedBeforeAskingTheServer() throws Exception {
        AddActivity add = openAdd();
        // An empty designation, then an empty token, are refused locally with errorEmpty.
        submit(add, "GOOD01", "");
        assertEquals(add.getString(R.string.errorEmpty), add.errorView.getText().toString());
        submit(add, "", "Main door");
        assertEquals(add.getString(R.string.errorEmpty), add.errorView.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request is never sent: errorNetwork, save stays enabled and
        // nothing is stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(add, "GOOD01", "Main door");
        assertEquals(add.getString(R.string.errorNetwork), add.errorView.getText().toString());
        assertTrue(add.saveButton.isEnabled());
        assertTrue(CardStorage.loadList("uid").isEmpty());
    }

    @Test
    public void eachRefusalOfTheServerShowsItsMessageAndGivesTheControlsBack() throws Exception {
        AddActivity add = openAdd();
        // Enrolled first, so that submitting it again produces the duplicate refusal error2.
        submit(add, "GOOD02", "Garage");
        next(add);
        String[][] cases = {{"NOPE", "error1"}, {"GOOD02", "error2"}, {"OLD003", "error3"}, {"GOOD01", "errorDefault"}};
        for (String[] refusal : cases) {
            // With no server, ask() returns null, so the code is -1 and the screen shows
            // errorDefault.
            if (refusal[1].equals("errorDefault")) server.stop(0);
            add = openAdd();
            // An effectively final copy, needed inside the lambda below.
            AddActivity screen = add;
            submit(screen, refusal[0], "Door");
            // While the request is out, save and the token field are disabled.
            assertTrue(!screen.saveButton.isEnabled() && !screen.tokenField.isEnabled());
            // Looks the expected string up by its resource name, e.g. "error3".
            String expected = add.getString(add.getResources().getIdentifier(refusal[1], "string", add.getPackageName()));
            Flow.await(() -> screen.errorView.getText().toString().equals(expected));
            assertTrue(screen.saveButton.isEnabled() && screen.cancelButton.isEnabled() && screen.tokenField.isEnabled()
                    && screen.designationField.isEnabled() && screen.pictogramButton.isEnabled());
        }
        // Only the first GOOD02 enrolment was stored.
        assertEquals(Arrays.asList("99111213141516"), CardStorage.loadList("uid"));
    }

    @Test
    public void retryAfterARefusalOpensTheListOnceAndLeavingTheScreenDropsItsReceiver() throws Exception {
        ActivityController<AddActivity> screen = openAddScreen();
        AddActivity add = screen.get();
        submit(add, "NOPE", "Door");
        // Waits until the refusal has given the controls back before retrying.
        Flow.await(() -> add.saveButton.isEnabled());
        submit(add, "GOOD01", "Door");
        Flow.await(() -> shadowOf(add).peekNextStartedActivity() != null);
        // Runs any remaining main-thread work, so a second start of the list would be recorded
        // too; exactly one must be there.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(add).getNextStartedActivity());
        assertNull(shadowOf(add).getNextStartedActivity());

        screen.pause().stop().destroy();
        // After destroy no receiver for the response action may remain registered.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.example.RESPONSE_TOKEN")));
    }

    @Test
    public void linkEnrolsTokenAndListTakesDesignationAndPictogramFromServer() throws Exception {
        // MenuActivity enrols the token from the link's query and opens the list directly.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("virtualid://badge?token=GOOD01"));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, link).setup().get();
        Intent opened = next(menu);
        assertEquals(BadgeActivity.class.getName(), opened.getComponent().getClassName());

        BadgeActivity list = launch(opened);
        // The list asked the server and replaced both placeholders of the card stored from the
        // link.
        assertEquals(Arrays.asList("Main door", "99010203040506"), Arrays.asList(row(list, 0)));
        BitmapDrawable image = (BitmapDrawable) pictogram(list, 0).getDrawable();
        // An 8-pixel-wide bitmap shows the server's image data was decoded, not a built-in icon
        // drawn.
        assertEquals(8, image.getBitmap().getWidth());
        assertEquals(Arrays.asList("Main door"), CardStorage.loadList("designation"));
        assertTrue(CardStorage.loadList("pictogram").get(0).startsWith("iVBORw0K"));

        // a pictogram that the server names after a built-in icon is not read as image data
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("virtualid://badge?token=GOOD04"));
        list = launch(next(Robolectric.buildActivity(MenuActivity.class, link).setup().get()));
        assertEquals(R.drawable.icone, shadowOf(pictogram(list, 1).getDrawable()).getCreatedFromResId());
        // The name is stored as the server sent it, while the row shows the icone drawable.
        assertEquals("icone3", CardStorage.loadList("pictogram").get(1));
    }

    @Test
    public void listShowsTheStoredCardWhenTheServerDoesNotAnswer() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("virtualid://badge?token=GOOD02"));
        Intent opened = next(Robolectric.buildActivity(MenuActivity.class, link).setup().get());
        int port = server.getAddress().getPort();
        server.stop(0);
        // The reopened port accepts connections but never answers, so ask() ends by its read
        // timeout, not a refused connection.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            // it takes the connections and never answers; closed after 20 s, so that no run hangs
            CompletableFuture.delayedExecutor(20, TimeUnit.SECONDS).execute(() -> {
                try {
                    silent.close();
                } catch (IOException ignored) {
                }
            });
            long start = System.nanoTime();
            BadgeActivity list = launch(opened);
            // With 2 s connect and read timeouts, opening the list must stay well below the 20 s
            // the socket stays open.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(15));
            // Placeholders shown: NO_DESIGNATION as text, and the icone drawable for pictogram
            // "0".
            assertEquals(Arrays.asList(CardStorage.NO_DESIGNATION, "99111213141516"), Arrays.asList(row(list, 0)));
            assertEquals(R.drawable.icone, shadowOf(pictogram(list, 0).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void linkWithBadTokenOpensAddScreenShowingTheError() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("virtualid://badge?token=OLD003"));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, link).setup().get();
        AddActivity add = launch(next(menu));
        // A refused link opens the add screen with the server's message, and nothing is stored.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error3), add.errorView.getText().toString());
        assertTrue(CardStorage.loadList("uid").isEmpty());
    }
}
