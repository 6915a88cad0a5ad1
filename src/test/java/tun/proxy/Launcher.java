/*
 * Runs the app's launch path under Robolectric against a real list address. The order matters. The
 * push message stores the address before SplashActivity reads it. The service is bound before
 * MainActivity opens, so its status bind succeeds. MainActivity is then built from the intent the
 * splash started, not a fresh one.
 */
package tun.proxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its Android host (README: "Start"); `mvn test` leaves it out.
 * It does the host's part only: delivers a push message pointing the list address at -Dlist.url,
 * launches SplashActivity, opens the MainActivity that it starts and prints the picker's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Bundle data = new Bundle();
        data.putString("key_url", System.getProperty("list.url"));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Waits up to 15 s of real time for the splash to fetch the list and start the next
        // screen, and fails the run if nothing starts.
        Host.idleMainUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        Intent main = shadowOf(splash).getNextStartedActivity();

        Host.bindVpnService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        System.out.println("Main screen picker rows:");
        for (String row : Host.pickerRows(activity.findViewById(R.id.spinner))) {
            System.out.println("  " + row);
        }
    }
}
