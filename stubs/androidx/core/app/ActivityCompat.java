// Stand-in for androidx.core's ActivityCompat (an AAR this Maven build cannot use): the framework call.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * No pre-API-23 fallback, unlike ActivityCompat.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
