package app.client.core.base;

import android.app.Activity;

/**
 * The base of the hall's screens.
 */
public class BaseActivity extends Activity {
}
