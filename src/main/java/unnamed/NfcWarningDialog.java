/*
 * Single-OK dialog fragment showing the nfc_warning string, built by the shared messageDialog
 * helper whenever it creates its dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import ralnonex.virtual_id.R;

/**
 * Tells that the NFC badge is on while the phone's NFC is switched off.
 */
public class NfcWarningDialog extends DialogFragmentBase {

    public static NfcWarningDialog newInstance(Activity activity) {
        return new NfcWarningDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return messageDialog(R.string.nfc_warning);
    }
}
