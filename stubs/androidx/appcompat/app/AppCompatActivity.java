// Stand-in for AppCompat's AppCompatActivity (an AAR this Maven build cannot use): the framework
// Activity, whose action bar is the given toolbar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /**
     * Framework action bar, not AppCompat's delegate.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
