package unnamed;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens: an androidx FragmentActivity, so that dialogs are fragments.
 */
public class BaseActivity extends FragmentActivity {
}
