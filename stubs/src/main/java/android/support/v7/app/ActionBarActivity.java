// Stand-in for the Android support library's ActionBarActivity (not served by any registry): an
// Activity whose support action bar wraps the framework's action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // Never null here, even without an action bar, unlike the library, which returns null.
        return new ActionBar(getActionBar());
    }
}
