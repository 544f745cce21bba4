/*
 * Checks that the NFC card service and the BLE client both hand a reader the same encrypted
 * 35-byte frame for the one card written to client.txt before each test. setUp writes that card
 * file and attaches CardStorage. The NFC tests then call processCommandApdu with a select followed
 * by a site command. The BLE tests either feed a scan result to the scanner's own callback, or
 * wire a shadow GATT connection by hand and call Ble.gattCallback directly. open checks the
 * three-byte header and decrypts the rest, so both paths are compared against BADGE.
 */
package ralnonex.virtual_id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import capsule.nfc_ble.Ble;
import capsule.nfc_ble.Nfc;
import unnamed.CardStorage;

/** The NFC and BLE badges answering a reader. */
@RunWith(RobolectricTestRunner.class)
public class NfcBleTest {

    /**
     * The site id the reader sends in the NFC command; it is accepted, while the eight nines used
     * below are refused.
     */
    private static final byte[] SITE = {1, 2, 3, 4, 5, 6, 7, 8};
    /** What the frame carries for this device and the card 99010203040506. */
    private static final String BADGE = "1a2b3c4d5e6f7" + "5428" + "99010203040506" + "0";

    /**
     * Application context, used for the files directory and the Bluetooth system service.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Flow.setDeviceId();
        Base64.Encoder b64 = Base64.getEncoder();
        // One card entry: four Base64 fields joined by semicolons. The first is built from the
        // site id written as hex text, the last from the card number that BADGE carries, and the
        // two middle fields are fixed values.
        String entry = b64.encodeToString("0102030405060708".getBytes()) + ";eA==;eQ==;" + b64.encodeToString("99010203040506".getBytes());
        // The file is written before CardStorage.attach, so the card is there when the storage is
        // attached; the | closes the entry.
        Files.write(new File(app.getFilesDir(), "client.txt").toPath(), (entry + "|").getBytes());
        CardStorage.attach(app);
    }

    /** The frame's header and the last 32 bytes decrypted with the dllaes stand-in's key. */
    private static String open(byte[] frame, int rssi) throws Exception {
        // A frame is 3 header bytes plus two 16-byte AES blocks: 3 + 32 = 35.
        assertEquals(35, frame.length);
        // The header is 0x89, 0xEF and the RSSI cast to a byte. NFC passes 0 here, while BLE
        // passes its last reading, so -78 is expected as 0xB2.
        assertArrayEquals(new byte[]{(byte) 0x89, (byte) 0xEF, (byte) rssi}, Arrays.copyOf(frame, 3));
        // ECB with no padding fits because the 32 encrypted bytes are exactly two blocks, and
        // BADGE is 32 characters: 13 + 4 + 14 + 1.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        // A 16-byte ASCII key makes this AES-128; it must equal the key the app encrypts with, or
        // the decrypted text will not match BADGE.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("dllaes-stub-key!".getBytes(), "AES"));
        return new String(aes.doFinal(frame, 3, 32));
    }

    private static byte[] command(byte[] site) {
        // CLA 0x80, INS 0x20, P1 and P2 zero and Lc 8, followed by eight zero bytes that receive
        // the site id; 13 bytes in all.
        byte[] apdu = {(byte) 0x80, 0x20, 0x00, 0x00, 0x08, 0, 0, 0, 0, 0, 0, 0, 0};
        // Copies exactly eight bytes to offset 5, so a site array shorter than eight would throw.
        System.arraycopy(site, 0, apdu, 5, 8);
        return apdu;
    }

    @Test
    public void enabledNfcServiceAnswersSelectThenTheReaderWithTheBadgeFrame() throws Exception {
        CardStorage.enableNfc();
        Nfc service = Robolectric.setupService(Nfc.class);
        // The select goes first, as from a reader, and is answered with selectResponse; the site
        // command after it returns the frame with 0 in its RSSI byte.
        assertArrayEquals(Nfc.selectResponse, service.processCommandApdu(Nfc.selectApdu, null));
        assertEquals(BADGE, open(service.processCommandApdu(command(SITE), null), 0));
    }

    @Test
    public void nfcRefusesUnknownSiteAndAnswersNothingWhileDisabled() {
        CardStorage.enableNfc();
        Nfc service = Robolectric.setupService(Nfc.class);
        service.processCommandApdu(Nfc.selectApdu, null);
        // After a valid select, an unknown site id gets failureStatus instead of a frame.
        assertArrayEquals(Nfc.failureStatus, service.processCommandApdu(command(new byte[]{9, 9, 9, 9, 9, 9, 9, 9}), null));

        // Once NFC is disabled even the select is refused, and so is the known site.
        CardStorage.disableNfc();
        assertArrayEquals(Nfc.failureStatus, service.processCommandApdu(Nfc.selectApdu, null));
        assertArrayEquals(Nfc.failureStatus, service.processCommandApdu(command(SITE), null));
    }

    @Test
    public void bleScanHandsTheReaderToBleAndDisableStopsIt() {
        // A running menu activity is created because enableBle takes an activity.
        Activity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        CardStorage.enableBle(activity);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // enableBle leaves an active scan whose first filter carries the service UUID that the
        // GATT test below also builds.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        assertEquals(ParcelUuid.fromString("44414d4e-4544-2a2a-4247-4a4f5249532b"), scan.scanFilters().get(0).getServiceUuid());
        // A scan result with RSSI -60 and no scan record, pushed through the scan's own callback,
        // plays the reader being found.
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -60, 0));

        // The result makes Ble open a GATT connection to that address and stop scanning, which
        // leaves no scan callbacks registered.
        assertEquals("00:11:22:33:44:55", Ble.getGatt().getDevice().getAddress());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // disableBle drops the connection, so getGatt gives null.
        CardStorage.disableBle();
        assertNull(Ble.getGatt());
    }

    @Test
    public void bleCountsStrongReadingsOnlyAndThenWritesTheBadgeFrame() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The scan is skipped here. The static context, device and GATT fields are set by hand,
        // and the shadow connection gets an empty callback, so every event reaches Ble only
        // through the direct Ble.gattCallback calls below.
        Ble.context = app;
        Ble.device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(Ble.device);
        Ble.gatt = gatt;
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        // The service UUID matches the scan filter above. The characteristic receives the frame,
        // and the descriptor holds the site id the reader offers.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("44414d4e-4544-2a2a-4247-4a4f5249532b"), 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("44414d4e-4544-2a2a-4247-42454e4f4954"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString("44414d4e-4544-2a2a-4247-4741454c2b2b"), 0);
        characteristic.addDescriptor(descriptor);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        // Range code 1 sets the RSSI limit to -78, as the range test in
        // ParametreDialogFragmentTest shows; the attempt count starts at 0.
        CardStorage.setRange(1);
        Ble.setAttemptCount(0);

        // The descriptor carries the site id in the same text form the card entry was built from,
        // so the UID is found.
        descriptor.setValue("0102030405060708".getBytes());
        Ble.gattCallback.onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        assertTrue(Ble.isUidFound());
        // Each reading is followed by a discovery event; the sequence -70, -70, then -90 below the
        // limit still ends with a count of 0.
        for (int rssi : new int[]{-70, -70, -90}) {
            Ble.gattCallback.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS);
            Ble.gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        }
        assertEquals(0, Ble.getAttemptCount());
        // Ten readings exactly at the -78 limit write nothing yet. The frame appears only on the
        // next discovery event and carries -78, the last reading, in its header.
        for (int i = 0; i < 10; i++) {
            Ble.gattCallback.onReadRemoteRssi(gatt, -78, BluetoothGatt.GATT_SUCCESS);
            Ble.gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        }
        assertNull(characteristic.getValue());
        Ble.gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertEquals(BADGE, open(characteristic.getValue(), -78));
        // the connection stays until the reader has taken the frame
        assertSame(gatt, Ble.getGatt());
        assertFalse(shadowOf(gatt).isClosed());
        // Only the successful write callback ends the connection; getGatt then returns something
        // other than this connection.
        Ble.gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        assertNotSame(gatt, Ble.getGatt());

        // A descriptor with a site id found on no stored card clears the found flag.
        descriptor.setValue("0909090909090909".getBytes());
        Ble.gattCallback.onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        assertFalse(Ble.isUidFound());
    }
}
