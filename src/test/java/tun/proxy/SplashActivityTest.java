/*
 * Robolectric tests of the launch screen. They cover fetching the server list from a MockWebServer
 * into the shared lists, opening the main screen after a delay, the offline dialog, a failed
 * fetch, and a push message that sets the list address. The list address is saved in preferences
 * before each activity starts, since the splash reads it from there. tearDown empties only the
 * lists these tests fill.
 */
package tun.proxy;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer listServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        listServer.shutdown();
        MyApplication.FASTEST_List.clear();
        MyApplication.UK_List.clear();
        MyApplication.ITALY_List.clear();
    }

    private void saveListUrl(String url) {
        // The file and key the splash reads the list address from; the push test reaches the same
        // effect through the messaging service.
        app.getSharedPreferences("xmyvpnx", MODE_PRIVATE).edit().putString("urlvpn", url).commit();
    }

    @Test
    public void onlineLaunchFilesTheListThenOpensTheMainScreen() throws Exception {
        // UK has speed 1, so it also goes into FASTEST_List; ITALY, with speed 0, goes only into
        // its country list.
        listServer.enqueue(new MockResponse().setBody("[{\"ip\":\"127.0.0.1\",\"port\":8081,\"country\":\"UK\",\"speed\":1},"
                + "{\"ip\":\"127.0.0.1\",\"port\":8082,\"country\":\"ITALY\",\"speed\":0}]"));
        saveListUrl(listServer.url("/servers.json").toString());

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Waits up to 5 s of real time for the fetch to fill the lists.
        Host.idleMainUntil(() -> !MyApplication.UK_List.isEmpty(), 5000);

        assertEquals(8082, MyApplication.ITALY_List.get(0).getPort());
        // The model does not override equals, so this passes only if the very same object sits in
        // both lists.
        assertEquals(Collections.singletonList(MyApplication.UK_List.get(0)), MyApplication.FASTEST_List);
        // Nothing has started right after the fetch; three more seconds of looper time bring the
        // delayed start of MainActivity.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineLaunchAsksForInternetThenCloses() {
        // A null active network is what the splash treats as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        SplashActivity cancelled = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internet is NOT available !!!", shadowOf(dialog).getTitle());
        // The negative button closes the app at once.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        SplashActivity retried = Robolectric.setupActivity(SplashActivity.class);
        // The positive button, with the network still absent, shows a toast and finishes after a
        // second of looper time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet , App will close soon !!!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(retried.isFinishing());
    }

    @Test
    public void listFetchFailureShowsNoInternet() throws Exception {
        saveListUrl(listServer.url("/servers.json").toString());
        // A 500 status here, and below a server that has been shut down (connection refused), both
        // end in the same toast.
        listServer.enqueue(new MockResponse().setResponseCode(500));

        Robolectric.setupActivity(SplashActivity.class);
        Host.idleMainUntil(() -> "No Internet!!!".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // Reset so the second wait cannot pass on the first toast.
        ShadowToast.reset();
        listServer.shutdown();
        Robolectric.setupActivity(SplashActivity.class);
        Host.idleMainUntil(() -> "No Internet!!!".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void pushMessageSetsTheAddressTheNextLaunchFetches() throws Exception {
        // With no speed field, the entry goes only to UK_List.
        listServer.enqueue(new MockResponse().setBody("[{\"ip\":\"127.0.0.1\",\"port\":8081,\"country\":\"UK\"}]"));
        Bundle data = new Bundle();
        data.putString("key_url", listServer.url("/pushed.json").toString());
        // The service is created directly and handed a message whose data holds key_url; the test
        // saves no address itself.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Robolectric.setupActivity(SplashActivity.class);
        Host.idleMainUntil(() -> !MyApplication.UK_List.isEmpty(), 5000);
        // The requested path shows that the pushed address was fetched.
        assertEquals("/pushed.json", listServer.takeRequest().getPath());
    }
}
