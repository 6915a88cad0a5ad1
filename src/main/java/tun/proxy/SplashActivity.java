/*
 * Shows a splash screen that loads the VPN server list before opening the main screen. onCreate
 * reads the list address from the preferences that a push message can overwrite and checks
 * connectivity. It then either fetches the list or shows a dialog to retry or quit. The
 * asynchronous fetch sorts each returned server into the static per-country lists on MyApplication
 * and also collects those marked fastest, then starts MainActivity after a delay. Any failure only
 * shows a toast.
 */
package tun.proxy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import tun.proxy.webservice.ApiService;
import tun.proxy.webservice.ServiceGenerator;
import tun.proxy.webservice.model.UrlResponseModel;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Server-list address handed to getUrls; onCreate must set it before fetchServerList runs.
     */
    String url;


    private ApiService apiService = ServiceGenerator.createService(ApiService.class);

    private List<UrlResponseModel> ip_port_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        SharedPreferences preferences = getApplicationContext().getSharedPreferences("xmyvpnx", MODE_PRIVATE);
        // The built-in address applies until a push message has stored another one.
        url = preferences.getString("urlvpn", "http://203.0.113.10:5080/api");

        // Connectivity is checked only here and once more from the dialog's Ok button; there is no
        // automatic retry.
        if (internetCheck()) {
            fetchServerList();
        } else {

            new AlertDialog.Builder(SplashActivity.this)
                    .setMessage("Turn on Internet and click OK or click CANCEL to exit from app . ")
                    .setTitle("Internet is NOT available !!!")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Ok gives one more check: the button also dismisses the dialog, so if
                            // the device is still offline the app closes instead of asking again.
                            if (internetCheck()) {
                                fetchServerList();
                            } else {
                                Toast.makeText(SplashActivity.this, "No Internet , App will close soon !!!", Toast.LENGTH_LONG).show();
                                // The one-second delay keeps the long toast visible briefly before
                                // finishAffinity closes this activity and those beneath it in the
                                // task.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishAffinity();
                                    }
                                }, 1000);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishAffinity();
                        }
                    })
                    .show();
        }

    }

    private boolean internetCheck() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no active network; a connection still being set up
        // already counts as available.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    private void fetchServerList() {
        // enqueue returns at once; the callbacks run later on the main thread, Retrofit's Android
        // default, so they can show toasts and start activities.
        apiService.getUrls(url)
                .enqueue(new Callback<List<UrlResponseModel>>() {
                    @Override
                    public void onResponse(Call<List<UrlResponseModel>> call, Response<List<UrlResponseModel>> response) {
                        // An error status brings no list: the fetch failed
                        if (response.body() == null) {
                            // Passing the response as an HttpException reuses onFailure, so an
                            // error status gets the same toast and never opens the main screen.
                            onFailure(call, new HttpException(response));
                            return;
                        }

                        // Every model needs a non-null country, since a string switch throws on
                        // null; matching is exact and case-sensitive, so a country such as "usa"
                        // or "GERMANY" lands in no country list.
                        for (UrlResponseModel model : response.body()) {
                            switch (model.getCountry()) {
                                case "USA":
                                    // The MyApplication lists are static and only appended here,
                                    // so each completed fetch adds to whatever earlier fetches
                                    // left in them.
                                    MyApplication.USA_List.add(model);
                                    break;
                                case "UK":
                                    MyApplication.UK_List.add(model);
                                    break;
                                case "INDIA":
                                    MyApplication.INDIA_List.add(model);
                                    break;
                                case "NETHERLAND":
                                    MyApplication.NETHERLAND_List.add(model);
                                    break;
                                case "CANADA":
                                    MyApplication.CANADA_List.add(model);
                                    break;
                                case "FRANCE":
                                    MyApplication.FRANCE_List.add(model);
                                    break;
                                case "ITALY":
                                    MyApplication.ITALY_List.add(model);
                                    break;
                            }
                        }

                        for (UrlResponseModel model : response.body()) {
                            // A separate pass that ignores country: a server with speed exactly 1
                            // goes to FASTEST_List as well as its country list, so a USA entry
                            // with speed 1 ends up in both.
                            if (model.getSpeed() == 1) {
                                MyApplication.FASTEST_List.add(model);
                            }
                        }

                        Log.d(TAG, "MyApplication USA list Size : " + MyApplication.USA_List.size());
                        Log.d(TAG, "MyApplication UK list Size : " + MyApplication.UK_List.size());
                        Log.d(TAG, "MyApplication INDIA list Size : " + MyApplication.INDIA_List.size());
                        Log.d(TAG, "MyApplication NETHERLANDS list Size : " + MyApplication.NETHERLAND_List.size());
                        Log.d(TAG, "MyApplication CANADA list Size : " + MyApplication.CANADA_List.size());
                        Log.d(TAG, "MyApplication FRANCE list Size : " + MyApplication.FRANCE_List.size());
                        Log.d(TAG, "MyApplication ITALY list Size : " + MyApplication.ITALY_List.size());
                        Log.d(TAG, "MyApplication FASTEST list Size : " + MyApplication.FASTEST_List.size());

                        // This activity is left running, so it stays beneath MainActivity in the
                        // back stack.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Open the main screen after 3 s
                                startActivity(new Intent(SplashActivity.this, MainActivity.class));

                            }
                        }, 3000);

                    }
                    @Override
                    public void onFailure(Call<List<UrlResponseModel>> call, Throwable throwable) {
                        // This toast is the only reaction to a failed fetch: the user stays on the
                        // splash screen with no retry offered.
                        Toast.makeText(SplashActivity.this, "No Internet!!!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
