/*
 * Receives a speed-test result string: the computed rate, or "0" on failure.
 */
package tun.proxy.testspeed;

public interface ResponseListenerTestSpeed {

    void responseReceiver(String response);
}
