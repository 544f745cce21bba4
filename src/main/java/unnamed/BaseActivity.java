package unnamed;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's screens: an androidx FragmentActivity, so that dialogs are fragments.
 */
public class BaseActivity extends FragmentActivity {

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }
}
