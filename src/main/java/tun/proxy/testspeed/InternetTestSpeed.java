/*
 * Measures download throughput through a given proxy on a background thread and reports the result
 * as text to a listener. doInBackground builds a proxy URL from the first model's IP and port and
 * routes a fixed download through it. The callbacks then pass either the computed rate or "0" to
 * the listener. The public listener field must be set before execute, because both callbacks call
 * it without a null check.
 */
package tun.proxy.testspeed;

import android.os.AsyncTask;
import android.util.Log;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.math.BigDecimal;

import tun.proxy.webservice.model.UrlResponseModel;

public class InternetTestSpeed extends AsyncTask<UrlResponseModel, Void, Void> {


    private static final String SPEED_TEST_SERVER_URI_DL = "http://ipv4.ikoula.testdebit.info/10M.iso";
    private static final int SOCKET_TIMEOUT = 5000;

    public ResponseListenerTestSpeed responseListenerTestSpeed;

    @Override
    protected Void doInBackground(UrlResponseModel... urlResponseModels) {

        final SpeedTestSocket speedTestSocket = new SpeedTestSocket();
        final String proxyUrl = "http://"+urlResponseModels[0].getIp()+":"+urlResponseModels[0].getPort();
        speedTestSocket.setProxyServer(proxyUrl);
        // The same 5000 value is also passed as the fixed-download limit below.
        speedTestSocket.setSocketTimeout(SOCKET_TIMEOUT);
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onCompletion(SpeedTestReport report) {
                Log.d("testinternetconnection", proxyUrl + " >>>  onCompletion: \n[COMPLETED] rate in Kb/s   : " + report.getTransferRateBit().divide(new BigDecimal(8000)));
                // The transfer rate in bits per second is divided by 8000, so 800000 becomes 100,
                // and is sent as a string.
                responseListenerTestSpeed.responseReceiver(report.getTransferRateBit().divide(new BigDecimal(8000))+"");
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                Log.d("testinternetconnection", proxyUrl + " >>>  onError: "+speedTestError +"     "+errorMessage);
                // A failure reports "0", so the listener always receives a numeric string.
                responseListenerTestSpeed.responseReceiver("0");
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
            }
        });
        speedTestSocket.startFixedDownload(SPEED_TEST_SERVER_URI_DL, SOCKET_TIMEOUT);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
