/*
 * A Robolectric shadow for VpnService.Builder. addAddress and addRoute do nothing but return the
 * real builder, so chained calls go on, while methods not listed here, such as setSession, stay
 * real.
 */
package tun.proxy;

import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tun device, absent on a JVM: the String overloads of addAddress/addRoute call
 * libcore (NoSuchMethodError here) and establish() returns null. establish() hands out one end of
 * a pipe; the proxy given to the builder is kept for the tests.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Static and never cleared, so it keeps the last builder's proxy across tests until a new
     * build sets it.
     */
    static ProxyInfo proxy;

    @RealObject VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxyInfo) {
        proxy = proxyInfo;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Element 0 is the pipe's read end. It gives a real, closable descriptor, so isRunning and
        // stopVpn work as they would with a device.
        return ParcelFileDescriptor.createPipe()[0];
    }
}
