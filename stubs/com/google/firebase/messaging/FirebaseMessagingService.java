// Stand-in for Firebase Messaging's FirebaseMessagingService (an AAR this Maven build cannot use):
// the Service that the push host hands each message to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Nothing in this stub ever calls this, unlike Firebase, which delivers each incoming push to
     * it.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
