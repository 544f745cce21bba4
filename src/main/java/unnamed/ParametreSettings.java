/*
 * A copy of the "parametre" preferences, read once by the constructor; the getters and setters
 * work on that copy, and save() writes nfc, ble and range back together with apply(). Missing keys
 * read as false, false and 0. The account and reset entries are read straight from the preferences
 * each time, not from the copy.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of the app, kept in its preferences: NFC and BLE badges on or off, and the read
 * range (1..3 a preset, any other value a negated gain, 0 until one is saved). The setters only
 * change this object; save() stores it.
 */
public class ParametreSettings {

    private final SharedPreferences preferences;
    private boolean nfcEnabled;
    private boolean bleEnabled;
    private int range;

    public ParametreSettings(Context context) {
        preferences = context.getSharedPreferences("parametre", Context.MODE_PRIVATE);
        nfcEnabled = preferences.getBoolean("nfc", false);
        bleEnabled = preferences.getBoolean("ble", false);
        // An unsaved 0 reaches the default branch of CardStorage.setRange, giving a minimumRssi of
        // 0.
        range = preferences.getInt("range", 0);
    }

    public boolean isNfcEnabled() {
        return nfcEnabled;
    }

    public void setNfcEnabled(boolean enabled) {
        nfcEnabled = enabled;
    }

    public boolean isBleEnabled() {
        return bleEnabled;
    }

    public void setBleEnabled(boolean enabled) {
        bleEnabled = enabled;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void save() {
        preferences.edit()
                .putBoolean("nfc", nfcEnabled)
                .putBoolean("ble", bleEnabled)
                .putInt("range", range)
                .apply();
    }

    public boolean hasAccount() {
        return preferences.contains("account");
    }

    public String getAccount() {
        return preferences.getString("account", null);
    }

    /**
     * Whether the stored cards are to be cleared; the request is used up by reading it.
     */
    public boolean needsReset() {
        // Reading removes the key, so a second call returns false until the flag is set again.
        boolean reset = preferences.getBoolean("reset", false);
        if (reset) preferences.edit().remove("reset").apply();
        return reset;
    }
}
