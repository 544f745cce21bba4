/*
 * Drives the settings dialog opened from the badge list: preset range buttons, plus and minus
 * steps on the gain, NFC and BLE switches, then save or cancel. It checks both the live values in
 * Nfc and Ble and what ParametreSettings reads back. It also checks stored settings applied when
 * MenuActivity starts, and range codes against RSSI limits. Nfc.enabled and Ble.minimumRssi are
 * static, so setUp puts them back to off and 0 before each test.
 */
package ralnonex.virtual_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralnonex.virtual_id.Flow.launch;
import static ralnonex.virtual_id.Flow.next;

import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import capsule.nfc_ble.Ble;
import capsule.nfc_ble.Nfc;
import unnamed.CardStorage;
import unnamed.NfcWarningDialog;
import unnamed.ParametreDialogFragment;
import unnamed.ParametreSettings;

/** The settings dialog, and the stored settings at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ParametreDialogFragmentTest {

    private BadgeActivity list;
    private Dialog dialog;

    @Before
    public void setUp() {
        Flow.setDeviceId();
        Nfc.enabled = false;
        Ble.minimumRssi = 0;
    }

    /**
     * Goes from the menu to the badge list through the intent the menu starts, then clicks the
     * settings button. The main looper is run so the fragment tagged parametre is added before its
     * dialog is fetched.
     */
    private void openDialog() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        list = launch(next(menu));
        list.findViewById(R.id.parametre).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ((ParametreDialogFragment) list.getSupportFragmentManager().findFragmentByTag("parametre")).getDialog();
    }

    /**
     * Idles the main looper after the clicks, so work they post runs before the next check.
     */
    private void click(int id, int times) {
        for (int i = 0; i < times; i++) dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String gain() {
        return ((TextView) dialog.findViewById(R.id.gain)).getText().toString();
    }

    /**
     * Reads the scans of the list activity's Bluetooth adapter, to see whether saving started or
     * stopped BLE.
     */
    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(((BluetoothManager) list.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
    }

    @Test
    public void presetsAndStepsSetTheGainWithinItsBoundsAndSaveAppliesAndStoresThem() throws Exception {
        openDialog();
        // With range 0 stored the gain shows 0, and a step down leaves it there.
        assertEquals("0", gain());
        click(R.id.boutonMoins, 1);
        assertEquals("0", gain());
        // Presets: moyen shows 84, and eleve shows 100, where a step up stays. bas is 78, so a
        // step up gives 79.
        click(R.id.portee_moyen, 1);
        assertEquals("84", gain());
        click(R.id.portee_eleve, 1);
        click(R.id.boutonPlus, 1);
        assertEquals("100", gain());
        click(R.id.portee_bas, 1);
        click(R.id.boutonPlus, 1);
        assertEquals("79", gain());
        // Forty steps down from 79 stop at 50 rather than reaching 39.
        click(R.id.boutonMoins, 40);
        assertEquals("50", gain());
        // Both switches start off, so one click turns each on.
        click(R.id.switch_nfc, 1);
        click(R.id.switch_ble, 1);
        click(R.id.btnSaveParam, 1);

        // Save closes the dialog and applies at once: NFC turns on, gain 50 becomes an RSSI limit
        // of -50, and BLE starts one scan.
        assertFalse(dialog.isShowing());
        assertTrue(Nfc.enabled);
        assertEquals(-50, Ble.minimumRssi);
        assertEquals(1, scanner().getScanCallbacks().size());
        // After steps, the stored range is the negated gain, -50, not a preset code.
        ParametreSettings stored = new ParametreSettings(list);
        assertTrue(stored.isNfcEnabled() && stored.isBleEnabled());
        assertEquals(-50, stored.getRange());

        openDialog();
        // The stored -50 is shown again as gain 50.
        assertEquals("50", gain());
        // BLE off stops the scan. eleve with a step up sets the limit to -100 but stores code 3
        // rather than -100.
        click(R.id.switch_ble, 1);
        click(R.id.portee_eleve, 1);
        click(R.id.boutonPlus, 1);
        click(R.id.btnSaveParam, 1);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(-100, Ble.minimumRssi);
        assertEquals(3, new ParametreSettings(list).getRange());
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        // Cancel after changing NFC and the range leaves both the live values and the stored
        // settings at their starting points.
        openDialog();
        click(R.id.switch_nfc, 1);
        click(R.id.portee_moyen, 1);
        click(R.id.btnCancelParam, 1);

        assertFalse(dialog.isShowing());
        assertFalse(Nfc.enabled);
        assertEquals(0, Ble.minimumRssi);
        ParametreSettings stored = new ParametreSettings(list);
        assertFalse(stored.isNfcEnabled());
        assertEquals(0, stored.getRange());
    }

    @Test
    public void nfcOnWhileThePhonesNfcIsOffShowsTheWarning() throws Exception {
        // The phone has NFC, but it is switched off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        openDialog();
        click(R.id.switch_nfc, 1);
        click(R.id.btnSaveParam, 1);

        // Saving with NFC on then shows NfcWarningDialog under tag dialog, and the app's NFC is
        // still turned on.
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NfcWarningDialog);
        assertTrue(Nfc.enabled);
    }

    @Test
    public void storedSettingsTakeEffectWhenTheAppStarts() {
        // Settings are saved before the app starts; starting MenuActivity applies them, with range
        // code 2 giving -84.
        ParametreSettings settings = new ParametreSettings(RuntimeEnvironment.getApplication());
        settings.setNfcEnabled(true);
        settings.setRange(2);
        settings.save();

        Robolectric.buildActivity(MenuActivity.class).setup();
        assertTrue(Nfc.enabled);
        assertEquals(-84, Ble.minimumRssi);
    }

    @Test
    public void rangeCodesMapToRssiLimitsAndGainsPassAsTheyAre() {
        // Codes 1, 2 and 3 map to -78, -84 and -100; any other value, such as -65, is used as the
        // RSSI limit itself.
        int[][] cases = {{1, -78}, {2, -84}, {3, -100}, {-65, -65}};
        for (int[] range : cases) {
            CardStorage.setRange(range[0]);
            assertEquals(range[1], Ble.minimumRssi);
        }
    }
}
