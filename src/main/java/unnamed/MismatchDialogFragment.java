/*
 * Single-OK dialog fragment showing device_mismatch; MenuActivityTest finds it under tag "dialog"
 * when imei.txt holds another id.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import ralnonex.virtual_id.R;

/**
 * Tells that the device id on file is not this device's.
 */
public class MismatchDialogFragment extends DialogFragmentBase {

    public static MismatchDialogFragment newInstance(Context context) {
        return new MismatchDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return messageDialog(R.string.device_mismatch);
    }
}
