// Stand-in for androidx.core's ContextCompat (an AAR this Maven build cannot use): the framework call.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike ContextCompat, which also works on older releases.
        return context.checkSelfPermission(permission);
    }
}
