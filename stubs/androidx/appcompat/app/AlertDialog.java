// Stand-in for AppCompat's AlertDialog (an AAR this Maven build cannot use): its Builder is the
// framework's, which builds and shows a real dialog.
package androidx.appcompat.app;

import android.content.Context;

/**
 * Not a Dialog, unlike AppCompat's AlertDialog.
 */
public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
