/*
 * Saves the server-list address from each incoming push message into the preferences that the
 * splash screen reads at its next launch.
 */
package tun.proxy;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d("MyFirebaseMessaging", "url >>> " + message.getData().get("key_url"));
        String urlStr = message.getData().get("key_url");
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("xmyvpnx", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A message without key_url puts null, which removes urlvpn and restores the default
        // address.
        editor.putString("urlvpn", urlStr);
        editor.commit();

    }


}
