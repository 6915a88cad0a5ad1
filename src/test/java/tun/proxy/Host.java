/*
 * Helpers for the Robolectric tests and Launcher. One loop advances the paused main looper while
 * other threads do network work, one registers the real VPN service for binding, and one reads the
 * country picker's rows. The tests call bindVpnService before building MainActivity, so the
 * activity's status bind receives that service.
 */
package tun.proxy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tun.proxy.service.Tun2HttpVpnService;

/** The Android host's part that Robolectric leaves to the caller, shared by the tests and Launcher. */
final class Host {

    /** Runs the main looper, its clock keeping pace with real time, until done holds. */
    static void idleMainUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Under the paused looper, posted work runs only when the clock is advanced. Each turn
            // moves it 10 ms, matching the real sleep below, so delays posted by background work
            // come due at about real pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return;
            // Checked after done, so a condition met on the last turn still passes.
            if (System.currentTimeMillis() > end) fail("timed out after " + timeoutMs + " ms");
            // The real sleep gives other threads time to finish their network work between turns.
            Thread.sleep(10);
        }
    }

    /** Creates the VPN service and hands its binder to whoever binds it, as the system does. */
    static ServiceController<Tun2HttpVpnService> bindVpnService() {
        ServiceController<Tun2HttpVpnService> controller = Robolectric.buildService(Tun2HttpVpnService.class).create();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tun2HttpVpnService.class);
        // Robolectric gives a bindService call for this component the binder registered here,
        // which is the service's own ServiceBinder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), controller.get().onBind(intent));
        return controller;
    }

    /** The labels of the picker's rows, as its adapter draws them. */
    static List<String> pickerRows(Spinner spinner) {
        SpinnerAdapter adapter = spinner.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convert view makes the adapter inflate each row anew, so labels can
            // be read without the spinner being laid out.
            TextView label = adapter.getView(i, null, spinner).findViewById(R.id.textView_spinner_item);
            rows.add(label.getText().toString());
        }
        return rows;
    }
}
