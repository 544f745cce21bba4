/*
 * Connects over BLE to one device by address and runs a callback-driven loop on that connection.
 * The loop raises the MTU and discovers services, then reads a descriptor whose value is matched
 * against client.txt records to pick a uid. It then keeps rediscovering services and sampling RSSI
 * until ten qualifying rounds are counted, and finally writes a 35-byte encrypted frame to a
 * characteristic. All state sits in static fields shared by the callback and the helpers, so only
 * one connection is tracked at a time. context must be set and connectToDevice called first; each
 * disconnect, failed lookup or finished write closes the connection and reconnects to the same
 * device, restarting the cycle.
 */
package capsule.nfc_ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import unnamed.StringDecoder;

public class Ble {
    // Native library providing AESencrypt
    static {
        // Loading runs during class initialization, so AESencrypt, which Nfc also calls, can be
        // used as soon as Ble is touched; if the library is missing, class initialization fails.
        System.loadLibrary("dllaes");
    }

    public final static String TAG = Ble.class.getSimpleName();
    /**
     * Current connection; it is replaced on every reconnect and set to null by closeGatt, after
     * which reconnectGatt does nothing.
     */
    public static BluetoothGatt gatt;
    public static BluetoothDevice device;
    public static BluetoothAdapter adapter;
    public static String uid;
    /**
     * attemptCount counts consecutive discovery rounds whose RSSI reached minimumRssi, and the
     * write fires when it equals exactly 10; mtuSize is requested on every connect; rssi holds the
     * last successful reading.
     */
    public static int attemptCount = 0, mtuSize = 512, rssi = 0;
    /**
     * Set when a descriptor value matched a client.txt record; it switches onServicesDiscovered
     * from reading the descriptor to the RSSI counting phase, and it is cleared right after a
     * write is attempted.
     */
    public static boolean uidFound;
    /**
     * Used for connectGatt, the files directory and ANDROID_ID, so it must be set before
     * connecting; if it is null, onDescriptorRead throws when it opens client.txt.
     */
    public static Context context=null;
    // Minimum RSSI counted as an attempt
    public static int minimumRssi=0;

    /**
     * The returned array must hold at least 32 bytes, because both callers copy exactly 32 bytes
     * from it into their frame.
     */
    public static native byte[] AESencrypt(byte[] b);

    /**
     * The shared static fields below are read and written from these callbacks and from the helper
     * methods without any synchronization.
     */
    public static final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Requesting the MTU first means onMtuChanged starts service discovery, so
                        // discovery always follows a successful connect.
                        gatt.requestMtu(getMtuSize());
                        Log.i(getTag(), "Connected to GATT server.");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i(getTag(), "Disconnected from GATT server. status: " + status);
                        // Any disconnection, whatever its status, leads straight to a reconnect to
                        // the stored device.
                        reconnect(false);
                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.i("BLE", "Descriptor info : " + descriptor.getUuid());
                    Log.i("BLE", "Descriptor info : " + descriptor.getValue());
                    // The raw descriptor bytes become the site id using the platform default
                    // charset; a null value would throw here.
                    String siteId = new String(descriptor.getValue());
                    Log.i("BLE", "onDescriptorRead: "+siteId);
                    // Each line holds records separated by "|", and each record holds
                    // ";"-separated fields; field 0, after StringDecoder.decode, is compared with
                    // the site id, and field 3 gives the uid. A matching record with fewer than
                    // four fields throws ArrayIndexOutOfBoundsException.
                    try (BufferedReader br = new BufferedReader(new FileReader(context.getFilesDir() + "/client.txt"))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            String[] parts = line.split("[|]");
                            for (String part : parts) {
                                if(!part.equals("")){
                                    String[] encodedFields = part.split(";");
                                    if(siteId.equals(StringDecoder.decode(encodedFields[0]))){
                                        Log.i("BLE", "onDescriptorRead SUCCESS");
                                        uid=StringDecoder.decode(encodedFields[3]);
                                        Log.i("BLE", "L'uid est donc de => "+getUid());
                                        setUidFound(true);
                                        // Only the loop over records is left, and later lines are
                                        // still read, so a match on a later line overwrites uid.
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // On a match, discovery runs again and now takes the RSSI branch; with no
                    // match, or after a read error, the connection is dropped and retried.
                    if (isUidFound()) getGatt().discoverServices();
                    else reconnect(false);
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    // Discovery starts whatever the MTU status is; the boolean result is only
                    // logged.
                    Log.i("BLE", "Attempting to start service discovery: " + getGatt().discoverServices());
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Every write callback, whether it succeeded or not, ends the session; because
                    // uidFound was already cleared, the next connection starts again at the
                    // descriptor read.
                    reconnect(true);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    // A failed reading keeps the previous rssi value.
                    if (status == BluetoothGatt.GATT_SUCCESS) setRssi(rssi);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                 if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        Log.i("BLE", "discover state");
                        for (int i = 0; i < gattServices.size(); i++) {
                            // Only this service and, below, this characteristic are used; if
                            // either is absent, nothing further happens on this connection.
                            if (gattServices.get(i).getUuid().toString().equals("44414d4e-4544-2a2a-4247-4a4f5249532b")) {
                                List<BluetoothGattCharacteristic> gattCharacteristics = gattServices.get(i).getCharacteristics();
                                for (int j = 0; j < gattCharacteristics.size(); j++) {
                                    if (gattCharacteristics.get(j).getUuid().toString().equals("44414d4e-4544-2a2a-4247-42454e4f4954")) {
                                        BluetoothGattCharacteristic characteristic = gattCharacteristics.get(j);
                                        boolean requested;
                                        // The reading arrives later in onReadRemoteRssi, so
                                        // getRssi below returns a value stored in an earlier
                                        // round, starting from the initial 0.
                                        getGatt().readRemoteRssi();
                                        if(isUidFound()) {
                                            Log.d("GAIN RSSI", String.valueOf(getRssi()));
                                            // The write happens on the round after the tenth
                                            // counted one. For example, ten rounds at or above
                                            // minimumRssi raise the count from 0 to 10, and one
                                            // weaker round on the way resets it to 0.
                                            if(getAttemptCount()==10){
                                                // The plaintext is the first 13 characters of
                                                // ANDROID_ID with dashes removed, then 5428, the uid
                                                // and a trailing 0; an ID shorter than 13 characters
                                                // would throw.
                                                String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                                deviceid = deviceid.replaceAll("-", "");
                                                String plainText = deviceid.substring(0, 13)+"5428"+getUid()+"0";
                                                byte[] encrypted = AESencrypt(plainText.getBytes());
                                                // Frame: two header bytes, RSSI, then 32 encrypted bytes
                                                byte[] sendData = new byte[35];
                                                sendData[0] = (byte) 0x89;
                                                sendData[1] = (byte) 0xEF;
                                                // The cast keeps the low 8 bits, so a reading of -60
                                                // is stored as the byte 0xC4.
                                                sendData[2] = (byte) getRssi();
                                                System.arraycopy(encrypted, 0, sendData, 3, 32);
                                                Log.i("BLE", "INPUT ENCRYPTED => "+Arrays.toString(encrypted));
                                                Log.i("BLE", "SEND DATA => "+Arrays.toString(sendData));
                                                characteristic.setValue(sendData);
                                                requested = getGatt().writeCharacteristic(characteristic);
                                                Log.i("BLE", "BluetoothGattDescriptor.PROPERTY_WRITE " + ((!requested) ? "NOK" : "OK") + ".");
                                                // Cleared before the write completes, so the next
                                                // connection has to match a descriptor again.
                                                setUidFound(false);
                                                // A queued write reconnects in onCharacteristicWrite
                                                if (!requested) reconnect(true);
                                                // Resetting here means the next connection needs
                                                // another ten counted rounds before it writes.
                                                setAttemptCount(0);
                                                break;
                                            }
                                            // With minimumRssi set to -70, for example, a reading
                                            // of -65 adds one to the count and -80 resets it to 0.
                                            if (getRssi() >= minimumRssi) {
                                                incrementAttemptCount();
                                            } else {
                                                setAttemptCount(0);
                                            }
                                            // Each new discovery runs the next round, so this
                                            // branch polls until the write or a disconnect ends
                                            // it.
                                            getGatt().discoverServices();
                                            break;
                                        }
                                        // Until a uid is known, the descriptor with this UUID is
                                        // read, and its value continues the flow in
                                        // onDescriptorRead.
                                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                                        for (int k = 0; k < descriptors.size(); k++) {
                                            if (descriptors.get(k).getUuid().toString().equals("44414d4e-4544-2a2a-4247-4741454c2b2b")) {
                                                requested = gatt.readDescriptor(descriptors.get(k));
                                                Log.i("BLE", "BluetoothGattDescriptor.PROPERTY_READ " + ((requested) ? "OK" : "NOK") + ".");
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        // A failed discovery is only logged and nothing retries it, so the
                        // connection stays idle until it disconnects.
                        Log.w(getTag(), "onServicesDiscovered received: " + status);
                    }
                }

            };

    public static int getMtuSize() {
        return mtuSize;
    }

    public static String getTag() {
        return TAG;
    }

    public static void reconnect(boolean afterWrite) {
        reconnectGatt(afterWrite);
    }

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public static int getRssi() {
        return rssi;
    }

    public static int setRssi(int rss) {
        rssi = rss;
        return rssi;
    }

    public static boolean isUidFound() {
        return uidFound;
    }

    public static boolean setUidFound(boolean found) {
        uidFound = found;
        return uidFound;
    }

    public static int getAttemptCount() {
        return attemptCount;
    }

    public static int setAttemptCount(int attemptCount) {
        Ble.attemptCount = attemptCount;
        return Ble.attemptCount;
    }

    public static int incrementAttemptCount() {
        // Post-increment returns the count from before the increase; the caller ignores the
        // result.
        return attemptCount++;
    }

    public static String getUid() {
        return uid;
    }

    public static String setUid(String uid2) {
        uid = uid2;
        return uid;
    }

    /**
     * After this, reconnectGatt returns early because gatt is null, so nothing reconnects until
     * connectGatt or connectToDevice is called.
     */
    public static void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt.disconnect();
        gatt = null;
    }

    /**
     * Reuses the device stored by connectToDevice; the afterWrite flag does not change what
     * happens.
     */
    public static void reconnectGatt(boolean afterWrite) {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt.disconnect();
        gatt = null;
        connectGatt();
    }

    /**
     * autoConnect false makes a single direct connection attempt; from API 23 the LE transport is
     * requested explicitly, and older versions use the three-argument overload.
     */
    public static void connectGatt() {
        Log.i(TAG, "Start connect.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
    }

    /**
     * Entry point: stores the adapter and the device for the address so that later reconnects
     * reuse the same device; context must already be set.
     */
    public static void connectToDevice(String address, BluetoothAdapter bluetoothAdapter, Activity activity) {
        Log.i(TAG, "Start connect.");
        adapter = bluetoothAdapter;
        device = adapter.getRemoteDevice(address);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
    }
}
