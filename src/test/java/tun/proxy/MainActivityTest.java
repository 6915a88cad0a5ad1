/*
 * Robolectric tests of the main screen against local MockWebServer proxies. They cover the picker
 * built from the shared lists and the speed test that fetches a file through every listed server
 * and saves the fastest as the VPN's proxy. They also cover cancel, the storage permission and VPN
 * consent flows, the status while the VPN runs, the service itself, the menu and back. Every proxy
 * server a test makes is shut down after it.
 */
package tun.proxy;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.gson.Gson;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import tun.proxy.service.Tun2HttpVpnService;
import tun.proxy.webservice.model.UrlResponseModel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Part of the URL the speed test fetches. A request sent to an HTTP proxy carries the full URL
     * in its request line, so finding it there shows the request went through that server.
     */
    private static final String TEST_FILE = "ipv4.ikoula.testdebit.info/10M.iso";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<MockWebServer> proxies = new ArrayList<>();
    /**
     * A fresh controller per test, from setUp. startService is only recorded under Robolectric, so
     * tests run startCommand on this controller themselves.
     */
    private ServiceController<Tun2HttpVpnService> vpn;

    @Before
    public void setUp() {
        // These lists are static and outlive each test's application, so leftovers from an earlier
        // test would add picker rows and servers.
        for (List<?> list : Arrays.asList(MyApplication.FASTEST_List, MyApplication.UK_List, MyApplication.USA_List,
                MyApplication.INDIA_List, MyApplication.NETHERLAND_List, MyApplication.CANADA_List,
                MyApplication.FRANCE_List, MyApplication.ITALY_List)) {
            list.clear();
        }
        vpn = Host.bindVpnService();
    }

    @After
    public void tearDown() throws Exception {
        for (MockWebServer proxy : proxies) {
            proxy.shutdown();
        }
    }

    private static UrlResponseModel entry(String ip, int port, String country) {
        // Built through Gson, the way the app parses list entries, since the model has no
        // constructor or setters; speed is left at 0.
        return new Gson().fromJson("{\"ip\":\"" + ip + "\",\"port\":" + port + ",\"country\":\"" + country + "\"}",
                UrlResponseModel.class);
    }

    /** A listed server that answers the speed test as an HTTP proxy, sending 32 KB at the given rate. */
    private UrlResponseModel proxy(String country, long bytesPer100Ms) throws Exception {
        MockWebServer server = new MockWebServer();
        // 32 KB sent at bytesPer100Ms every 100 ms: 2 KB takes about 1.6 s, 4 KB about 0.8 s and 8
        // KB about 0.4 s, so a larger rate means a faster server.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[32 * 1024]))
                .throttleBody(bytesPer100Ms, 100, TimeUnit.MILLISECONDS));
        server.start();
        proxies.add(server);
        return entry("127.0.0.1", server.getPort(), country);
    }

    private static int closedPort() throws Exception {
        // Binds a free port and releases it at once, leaving a port with nothing listening. A
        // connection there is refused, so that server's speed test fails fast.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // the status bind
        return activity;
    }

    /** First start done and VPN consent given; the row of the given label picked. */
    private MainActivity openAndPick(String row) {
        // firstStart=false skips the storage request made on a first launch. A null prepare result
        // is the framework's sign that VPN consent is already held.
        app.getSharedPreferences("firstpref", MODE_PRIVATE).edit().putBoolean("firstStart", false).commit();
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = open();
        Spinner spinner = activity.findViewById(R.id.spinner);
        spinner.setSelection(Host.pickerRows(spinner).indexOf(row));
        // Idles so that work posted by the selection has run before the test reads
        // MainActivity.country.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent connectAndAwaitVpn(MainActivity activity) throws Exception {
        // btn_stop is the Connect/Disconnect button. The loop keeps the main looper going in real
        // time for up to 20 s until the service start is recorded.
        activity.findViewById(R.id.btn_stop).performClick();
        Host.idleMainUntil(() -> shadowOf(app).peekNextStartedService() != null, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the recorded start, so a later getNextStartedService in the same test sees only
        // newer starts.
        return shadowOf(app).getNextStartedService();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the main screen while the VPN runs, saved for the given country code, and lets the status tick. */
    private MainActivity openWhileVpnRuns(int country) {
        // The country code is saved where the main screen reads it on opening. startCommand then
        // builds the VPN, so the status bind finds it running.
        app.getSharedPreferences("xxxhaha", MODE_PRIVATE).edit().putInt("xcountry", country).commit();
        vpn.startCommand(0, 1);
        MainActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    @Test
    public void pickerOffersARowPerNonEmptyListAndPickingSetsTheCountry() {
        MyApplication.FASTEST_List.add(entry("127.0.0.1", 1, "ITALY"));
        MyApplication.UK_List.add(entry("127.0.0.1", 2, "UK"));
        // Only the three non-empty lists become rows; the five empty lists give none.
        MyApplication.ITALY_List.add(entry("127.0.0.1", 1, "ITALY"));

        Spinner spinner = openAndPick("Italy").findViewById(R.id.spinner);

        assertEquals(Arrays.asList("Fastest Connection", "UK", "Italy"), Host.pickerRows(spinner));
        assertEquals(6, MainActivity.country);
    }

    @Test
    public void connectTestsEachServerThroughItselfAndStartsTheVpnThroughTheFastest() throws Exception {
        MyApplication.UK_List.add(proxy("UK", 2 * 1024));
        // The second server sends four times as fast (0.4 s against 1.6 s for 32 KB), so it must
        // win; it is proxies.get(1), which the port check below expects.
        MyApplication.UK_List.add(proxy("UK", 8 * 1024));
        MainActivity activity = openAndPick("UK");

        Intent started = connectAndAwaitVpn(activity);

        for (MockWebServer proxy : proxies) {
            // takeRequest gives null after a second with no request, so a server that was never
            // tested fails here.
            assertTrue(proxy.takeRequest(1, TimeUnit.SECONDS).getRequestLine().contains(TEST_FILE));
        }
        assertEquals("127.0.0.1", settings.getString("pref_proxy_host", null));
        assertEquals(proxies.get(1).getPort(), settings.getInt("pref_proxy_port", 0));
        assertEquals(Tun2HttpVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("Disconnect", text(activity, R.id.btn_stop));
        assertEquals("Connected to United Kindom !!!", text(activity, R.id.txt_connected));
    }

    @Test
    public void cancelDuringATestRestoresTheIdleScreenAndDropsTheResult() throws Exception {
        MyApplication.UK_List.add(proxy("UK", 4 * 1024));
        MainActivity activity = openAndPick("UK");
        // Starts the test. At 4 KB per 100 ms the 32 KB answer takes about 0.8 s, which leaves
        // time to cancel.
        activity.findViewById(R.id.btn_stop).performClick();

        activity.findViewById(R.id.btn_cancel).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stop).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_cancel).getVisibility());
        // The latest dialog is the one cancel opened; it stays up until the running test ends.
        Dialog disconnecting = ShadowDialog.getLatestDialog();
        assertTrue(disconnecting.isShowing());
        // Waits for the in-flight request, so the wait below covers the end of the test rather
        // than its start.
        proxies.get(0).takeRequest(5, TimeUnit.SECONDS);
        Host.idleMainUntil(() -> !disconnecting.isShowing(), 10000);
        // Once the dialog is gone, no VPN start and no saved proxy show that the cancelled result
        // was dropped.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(settings.contains("pref_proxy_host"));
    }

    @Test
    public void firstConnectWithStorageHeldStartsTheVpnWhenTheConsentScreenAccepts() throws Exception {
        // Unlike openAndPick, firstStart and the prepare result are left untouched. Connect
        // therefore ends in a request for a result, the consent screen, instead of a service
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyApplication.UK_List.add(proxy("UK", 8 * 1024));
        MainActivity activity = open();
        activity.findViewById(R.id.btn_stop).performClick();
        Host.idleMainUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20000);

        // RESULT_OK on that request stands for the user accepting; the service start follows from
        // the activity's result handling.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        assertEquals(Tun2HttpVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Disconnect", text(activity, R.id.btn_stop));
    }

    @Test
    public void fastestPickCountsAFailedTestAsZero() throws Exception {
        // A refused connection makes this server's test fail. It is created before any
        // MockWebServer, so proxies.get(0) below is the second entry, the one that answers.
        MyApplication.FRANCE_List.add(entry("127.0.0.1", closedPort(), "FRANCE"));
        MyApplication.FRANCE_List.add(proxy("FRANCE", 8 * 1024));

        connectAndAwaitVpn(openAndPick("France"));

        assertEquals(proxies.get(0).getPort(), settings.getInt("pref_proxy_port", 0));
    }

    @Test
    public void fastestPickKeepsTheEarlierEntryOnATie() throws Exception {
        // Both tests fail and both count as zero, so the first entry, CANADA, wins the tie.
        // Connect still saves it and starts the VPN.
        MyApplication.FASTEST_List.add(entry("127.0.0.1", closedPort(), "CANADA"));
        MyApplication.FASTEST_List.add(entry("127.0.0.1", closedPort(), "INDIA"));
        MainActivity activity = openAndPick("Fastest Connection");

        connectAndAwaitVpn(activity);

        // For the fastest list, the status shows the entry's own country text as stored.
        assertEquals("Connected to CANADA !!!", text(activity, R.id.txt_connected));
    }

    @Test
    public void bestAddressOfOtherThanFourPartsStartsNoVpn() throws Exception {
        // "localhost" has fewer than four dot-separated parts, so the best address is rejected
        // once the test ends; the closed port makes that test quick.
        MyApplication.USA_List.add(entry("localhost", closedPort(), "USA"));
        MainActivity activity = openAndPick("USA");
        activity.findViewById(R.id.btn_stop).performClick();

        // With no start to wait for, the wait is on the app's log line under its tag.
        Host.idleMainUntil(() -> ShadowLog.getLogsForTag("MainActivityLogs").stream()
                .anyMatch(log -> log.msg.contains("bestHostPort is invalid2")), 10000);

        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(settings.contains("pref_proxy_host"));
    }

    @Test
    public void statusShowsTheRunningVpnWithTheCountryThatWon() {
        // The status takes the winner's country text from this file, not from the code passed
        // below.
        app.getSharedPreferences("bestcountrypref", MODE_PRIVATE).edit().putString("best", "ITALY").commit();

        MainActivity activity = openWhileVpnRuns(7);

        assertEquals("Disconnect", text(activity, R.id.btn_stop));
        assertEquals("Connected to ITALY !!!", text(activity, R.id.txt_connected));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void disconnectStopsTheVpn() {
        MainActivity activity = openWhileVpnRuns(3);

        // Disconnect only records a start with the stop action; the controller then runs that
        // intent.
        activity.findViewById(R.id.btn_stop).performClick();
        vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertFalse(vpn.get().isRunning());
        // A second of looper time lets the status check see the stopped service and reset the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Connect", text(activity, R.id.btn_stop));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void vpnServiceRunsThroughTheSavedProxy() {
        settings.edit().putString("pref_proxy_host", "127.0.0.1").putInt("pref_proxy_port", 3128).commit();

        Tun2HttpVpnService.start(app);
        // start only records the intent; startCommand with it runs onStartCommand, and
        // ShadowVpnBuilder keeps what setHttpProxy received.
        vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        assertTrue(vpn.get().isRunning());
        assertEquals("127.0.0.1", ShadowVpnBuilder.proxy.getHost());
        assertEquals(3128, ShadowVpnBuilder.proxy.getPort());
    }

    /** Answers the pending storage permission request as the system's dialog does. */
    private void answerPermission(MainActivity activity, int result) {
        // Robolectric routes requestPermissions through startActivityForResult. The answer
        // therefore goes back as that request's result, with the names and grants in the extras
        // the framework turns into onRequestPermissionsResult.
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void firstStartAsksForStorageAndAGrantRunsTheConsentFlowOnce() {
        MainActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(8000, asked.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // With the rationale flag true, a denial makes the screen ask again, so a new request
        // replaces the one answered.
        assertNotSame(asked, shadow.getLastRequestedPermission());

        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // A grant leads on to the VPN consent screen. Accepting it below ends the first-start flow
        // without starting the service.
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(consent, Activity.RESULT_OK, null);

        assertFalse(app.getSharedPreferences("firstpref", MODE_PRIVATE).getBoolean("firstStart", true));
        assertNull(shadowOf(app).getNextStartedService());

        // Denied for good: the system would answer at once, so it is not asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        MainActivity refused = open();
        ShadowActivity.PermissionsRequest last = shadowOf(refused).getLastRequestedPermission();
        answerPermission(refused, PackageManager.PERMISSION_DENIED);
        // assertSame shows no new request followed the denial.
        assertSame(last, shadowOf(refused).getLastRequestedPermission());
    }

    @Test
    public void menuItemsOpenWhatTheyName() {
        // Saved first, so the settings screen has values to show as summaries.
        settings.edit().putString("pref_proxy_host", "127.0.0.1").putInt("pref_proxy_port", 3128).commit();
        MainActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.action_activity_settings, 0);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        // The menu's intent is used to build a real SimplePreferenceActivity, which checks both
        // where the item leads and what the screen shows.
        PreferenceActivity settingsScreen = Robolectric.buildActivity(SimplePreferenceActivity.class, settingsIntent).setup().get();
        assertEquals("127.0.0.1", settingsScreen.findPreference("pref_proxy_host").getSummary());
        assertEquals("3128", settingsScreen.findPreference("pref_proxy_port").getSummary());

        toolbar.getMenu().performIdentifierAction(R.id.privacy, 0);
        assertEquals(app.getString(R.string.privacy_link), shadowOf(activity).getNextStartedActivity().getDataString());

        toolbar.getMenu().performIdentifierAction(R.id.action_show_about, 0);
        assertEquals(app.getString(R.string.app_name) + "1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser. The text sits in the wrapped intent's EXTRA_TEXT and includes a
        // store link for this package.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains(app.getString(R.string.shareApp)));
        assertTrue(shared.contains("details?id=tun.proxy"));
    }

    @Test
    public void backClosesTheApp() {
        MainActivity activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
