/*
 * A started service that, on a start command, builds the VPN interface once from the proxy host
 * and port in the default preferences and keeps its descriptor. A start carrying the stop action
 * closes that descriptor and stops the service. The descriptor is the only state: non-null means
 * running. A repeated start leaves the current interface alone, so a newly saved proxy takes
 * effect only after a stop. Components in the app bind to reach the instance through
 * ServiceBinder.
 */
package tun.proxy.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import tun.proxy.R;

/**
 * The VPN: its interface carries the proxy saved by MainActivity.parseAndSaveHostPort as its HTTP
 * proxy, so the framework sends the device's traffic through that proxy.
 */
public class Tun2HttpVpnService extends VpnService {
    private static final String TAG = "Tun2HttpVpnService";
    private static final String ACTION_STOP = "tun.proxy.service.STOP";

    private final IBinder binder = new ServiceBinder();
    /**
     * Set by establish() in onStartCommand and cleared by stopVpn. establish() gives null when the
     * app holds no VPN consent; the service then counts as not running, and the next start tries
     * again.
     */
    private ParcelFileDescriptor vpn;

    public class ServiceBinder extends Binder {
        public Tun2HttpVpnService getService() {
            return Tun2HttpVpnService.this;
        }
    }

    public static void start(Context context) {
        context.startService(new Intent(context, Tun2HttpVpnService.class));
    }

    public static void stop(Context context) {
        // Stopping goes through startService with an action rather than stopService, so
        // onStartCommand closes the interface before calling stopSelf.
        context.startService(new Intent(context, Tun2HttpVpnService.class).setAction(ACTION_STOP));
    }

    public boolean isRunning() {
        return vpn != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds through the VPN action; the app's own bind gets the ServiceBinder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopVpn();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (vpn == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String host = settings.getString("pref_proxy_host", "");
            // With nothing saved yet, the builder gets an empty host and port 0.
            int port = settings.getInt("pref_proxy_port", 0);
            // Only the interface's own address is routed into it; the proxy setting steers the
            // traffic.
            vpn = new Builder()
                    .addAddress("10.0.0.2", 32)
                    .addRoute("10.0.0.2", 32)
                    .setHttpProxy(ProxyInfo.buildDirectProxy(host, port))
                    .setSession(getString(R.string.app_name))
                    .establish();
            Log.d(TAG, "started with proxy " + host + ":" + port);
        }
        // START_STICKY lets the system restart the service with a null intent; the null check
        // above lets that through, and the interface is rebuilt from the saved proxy.
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Consent was withdrawn, so the descriptor is closed and cleared and isRunning turns
        // false.
        stopVpn();
        super.onRevoke();
    }

    private void stopVpn() {
        if (vpn != null) {
            try {
                vpn.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
            // Cleared even when close throws, so isRunning reports stopped and a later start
            // builds a new interface.
            vpn = null;
        }
    }
}
