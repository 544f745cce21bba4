/*
 * Keeps the cards in the "cards" preferences, one JSON array per key, cached in a static map that
 * cards() fills lazily. attach() has to run before anything that uses the context; on a new
 * application context it also reapplies the saved NFC and range settings. Enrolment takes a worker
 * thread: ask() gets the server's lines, keepCard() appends to client.txt and stores the card, and
 * the outcome comes back as a broadcast. Every path to the lists goes through a synchronized
 * method, so they share the class lock.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import capsule.nfc_ble.Ble;
import capsule.nfc_ble.Nfc;
import ralnonex.virtual_id.R;

/**
 * The stored cards, one list each of "uid", "designation" and "pictogram" in the order they were
 * added, and the runtime state of the NFC and BLE badges. attach() loads the cards, flush() stores
 * them, release() drops them from memory but keeps the application context, so that enrolment and
 * the settings work without attaching. Each enrolled card also has its entry in client.txt, which
 * Nfc and Ble read.
 */
public class CardStorage {

    public static final String NO_DESIGNATION = "no designation";
    public static final String NO_PICTOGRAM = "0";
    /** The service that a BLE reader advertises. */
    public static final String READER_SERVICE = "44414d4e-4544-2a2a-4247-4a4f5249532b";
    /**
     * Parallel lists: index i of each belongs to the same card, so every add or set must touch all
     * three at that index.
     */
    private static final String[] KEYS = {"uid", "designation", "pictogram"};
    /** How long the server may take to connect and to answer: the badge list waits for it. */
    private static final int SERVER_TIMEOUT_MS = 2000;

    /**
     * Always the application context; release() keeps it, and attach() compares it by identity to
     * detect a new run.
     */
    private static Context context;
    /**
     * Null means not loaded; cards() rebuilds it from the preferences on next use.
     */
    private static Map<String, List<String>> cards;
    private static BluetoothLeScanner scanner;
    /**
     * Kept with the scanner because stopScan needs the same callback object that startScan was
     * given.
     */
    private static ScanCallback scanCallback;

    public static synchronized void attach(Context c) {
        Context application = c.getApplicationContext();
        if (application != context) {
            // First attach of this run: the stored settings take effect again
            context = application;
            // Drops lists loaded through an earlier context so they are read again from this one's
            // store.
            cards = null;
            ParametreSettings settings = new ParametreSettings(application);
            Nfc.configure(application, settings.isNfcEnabled());
            setRange(settings.getRange());
        }
        cards();
    }

    private static SharedPreferences store() {
        return context.getSharedPreferences("cards", Context.MODE_PRIVATE);
    }

    /**
     * Parses each key's stored array, with "[]" as the default, so a first run gives three empty
     * lists; a stored value that is not a JSON array becomes an IllegalStateException. Not
     * synchronized itself: only synchronized methods call it.
     */
    private static Map<String, List<String>> cards() {
        if (cards == null) {
            cards = new HashMap<>();
            for (String key : KEYS) {
                List<String> list = new ArrayList<>();
                try {
                    JSONArray stored = new JSONArray(store().getString(key, "[]"));
                    for (int i = 0; i < stored.length(); i++) list.add(stored.getString(i));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                cards.put(key, list);
            }
        }
        return cards;
    }

    public static synchronized void flush() {
        // Nothing loaded means nothing to write; without this, a flush after release() would
        // overwrite the stored cards with nothing.
        if (cards == null) return;
        SharedPreferences.Editor editor = store().edit();
        for (String key : KEYS) editor.putString(key, new JSONArray(cards.get(key)).toString());
        editor.apply();
    }

    public static synchronized void release() {
        cards = null;
    }

    /**
     * Takes the cards as they are stored again, dropping what changed in memory since the last
     * flush. The app keeps one store, whatever the account.
     */
    public static synchronized void restore(Context c, String account) {
        // attach() only resets the map on a new context, so it is cleared here to force a reload
        // through the same context.
        cards = null;
        attach(c);
    }

    /** Forgets every card and client.txt. */
    public static synchronized void clear() {
        // The lists are emptied in place, so flush() then stores "[]" for each key.
        for (String key : KEYS) cards().get(key).clear();
        flush();
        context.deleteFile("client.txt");
    }

    public static synchronized List<String> loadList(String key) {
        // Returns a copy, so the caller cannot change the stored lists and later changes don't
        // show in it.
        return new ArrayList<>(cards().get(key));
    }

    /**
     * Enrols the token at the badge server for this device, on another thread. On code 0 the
     * server's entry goes into client.txt and the card is stored. Then action is broadcast with
     * extra "response": the server's code, or -1 when the server can't be reached. A card from a
     * link has no designation or pictogram yet: the badge list asks the server for them.
     */
    public static void addCard(String action, String token, String designation, String pictogram, boolean fromLink) {
        Context c = context;
        // Read on the calling thread; dashes are removed, so the tests' "1a2b3c4d-5e6f-7081" is
        // sent as "1a2b3c4d5e6f7081".
        String device = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID).replaceAll("-", "");
        new Thread(() -> {
            List<String> answer = ask("token?token=" + Uri.encode(token) + "&device=" + Uri.encode(device));
            // On the main thread, so that the caller has registered its receiver
            new Handler(Looper.getMainLooper()).post(() -> {
                // The first line is the server's code; a null answer (no server, refusal or
                // timeout) reports "-1".
                String code = answer == null ? "-1" : answer.get(0);
                // A 0 whose entry could not be written to client.txt is reported as -1, and no
                // card is stored.
                if (code.equals("0") && !keepCard(answer.get(1), designation, pictogram)) code = "-1";
                // setPackage keeps the broadcast inside this app.
                c.sendBroadcast(new Intent(action).setPackage(c.getPackageName()).putExtra("response", code));
            });
        }).start();
    }

    /**
     * client.txt is written first, so an IOException leaves the lists untouched. The uid is the
     * fourth ';'-separated field of the entry, Base64-decoded; empty values become the
     * placeholders that complete() later recognises.
     */
    private static synchronized boolean keepCard(String entry, String designation, String pictogram) {
        try (OutputStream out = context.openFileOutput("client.txt", Context.MODE_APPEND)) {
            out.write((entry + "|").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        cards().get("uid").add(StringDecoder.decode(entry.split(";")[3]));
        cards().get("designation").add(designation == null || designation.isEmpty() ? NO_DESIGNATION : designation);
        cards().get("pictogram").add(pictogram == null || pictogram.isEmpty() ? NO_PICTOGRAM : pictogram);
        flush();
        return true;
    }

    /** Fills in, at that index, the designation or pictogram that the card was stored without. */
    static synchronized void complete(int index, String designation, String pictogram) {
        List<String> designations = cards().get("designation");
        List<String> pictograms = cards().get("pictogram");
        // Only placeholders are replaced, so a designation typed at enrolment is never overwritten
        // by the server's; index must be valid in both lists.
        if (designation != null && designations.get(index).equals(NO_DESIGNATION)) designations.set(index, designation);
        if (pictogram != null && pictograms.get(index).equals(NO_PICTOGRAM)) pictograms.set(index, pictogram);
        flush();
    }

    /**
     * Asks the badge server (string resource server_url) with a plain GET: the lines of its
     * answer, or null when it can't be reached, refuses or doesn't answer in time.
     */
    static List<String> ask(String query) {
        try {
            // The query is appended to server_url as is, so callers encode their values with
            // Uri.encode.
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + query).openConnection();
            connection.setConnectTimeout(SERVER_TIMEOUT_MS);
            connection.setReadTimeout(SERVER_TIMEOUT_MS);
            // HttpURLConnection throws an IOException here for an error status or a timeout, and
            // both end as null below.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                List<String> lines = new ArrayList<>();
                for (String line; (line = reader.readLine()) != null; ) lines.add(line);
                return lines;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void enableNfc() {
        Nfc.configure(context, true);
    }

    public static void disableNfc() {
        Nfc.configure(context, false);
    }

    /**
     * Scans for a reader advertising READER_SERVICE and hands the first one to Ble; nothing while
     * the phone's Bluetooth is off.
     */
    public static synchronized void enableBle(Activity activity) {
        Ble.context = activity.getApplicationContext();
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // No adapter, or Bluetooth switched off, gives no scanner: nothing starts and any earlier
        // scan keeps running.
        if (leScanner == null) return;
        // Stops the previous scan so only one callback is live at a time.
        if (scanner != null) scanner.stopScan(scanCallback);
        scanner = leScanner;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Stops at the first match, so Ble gets one reader even if several advertise the
                // service.
                leScanner.stopScan(this);
                Ble.connectToDevice(result.getDevice().getAddress(), adapter, activity);
            }
        };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(READER_SERVICE)).build();
        leScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    public static synchronized void disableBle() {
        if (scanner != null) scanner.stopScan(scanCallback);
        scanner = null;
        // Closes Ble's GATT even if no scan was running.
        Ble.closeGatt();
    }

    /** Presets 1, 2, 3 are -78, -84 and -100 dBm; any other value is a negated gain, as it is. */
    public static void setRange(int range) {
        // For example 2 gives -84, while a saved -90 falls to default and is used as -90; the
        // unsaved 0 gives 0.
        switch (range) {
            case 1:
                Ble.minimumRssi = -78;
                break;
            case 2:
                Ble.minimumRssi = -84;
                break;
            case 3:
                Ble.minimumRssi = -100;
                break;
            default:
                Ble.minimumRssi = range;
        }
    }
}
