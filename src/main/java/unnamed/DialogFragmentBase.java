/*
 * Base of the app's dialog fragments, with a helper that builds a one-message AlertDialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs.
 */
public class DialogFragmentBase extends DialogFragment {

    /**
     * A plain dialog showing one message, with an OK button that closes it.
     */
    protected Dialog messageDialog(int message) {
        // A null listener leaves OK to just dismiss; needs an attached activity, as in
        // onCreateDialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
