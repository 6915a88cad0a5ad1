/*
 * Drives a proxy VPN client's single screen: the user picks a server group in a spinner, every
 * proxy in that group is speed-tested in turn, and the fastest host and port are saved to the
 * default preferences before the VPN service starts. A connect click starts one InternetTestSpeed
 * task, and responseReceiver chains the rest. After the last result it picks the best entry and
 * calls startVpn, and onActivityResult then saves the country and starts Tun2HttpVpnService. A
 * bound service and a one-second status poll keep the button, flag and caption in step with the
 * tunnel. Banner and interstitial ads load at creation and appear around connect and disconnect.
 */
package tun.proxy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tun.proxy.adapter.CustomAdapterSpinner;
import tun.proxy.service.Tun2HttpVpnService;
import tun.proxy.testspeed.InternetTestSpeed;
import tun.proxy.testspeed.ResponseListenerTestSpeed;
import tun.proxy.webservice.model.UrlResponseModel;

/**
 * Implements ResponseListenerTestSpeed so that each InternetTestSpeed task it starts hands its
 * measured speed string back to responseReceiver on this instance.
 */
public class MainActivity extends AppCompatActivity implements ResponseListenerTestSpeed {
    private static final String TAG="MainActivityLogs";
    private AdView mAdView;
    /**
     * Reloaded by its listener every time it closes, so another ad can be ready for the next
     * connect, disconnect or menu action.
     */
    private InterstitialAd mInterstitialAd;

    public static final int REQUEST_VPN = 1;
    public static final int REQUEST_CERT = 2;
    MenuItem menuSetting;
    /**
     * The connect/disconnect button (view id btn_stop); connectBtnStatus decides which of the two
     * actions a click performs.
     */
    Button start;
    /**
     * Set by serviceConnection once the binding made in onResume connects, and cleared on
     * disconnect; while null, isRunning reports false and updateStatus leaves the screen
     * unchanged.
     */
    private Tun2HttpVpnService service;
    ImageView loadingImageView;
    TextView loadingTextview;
    Spinner mySpinner;
    TextView txtConnected;
    ImageView imageConnected;
    Button btn_cancel;

    /**
     * Index into mainListLocalHostPort of the fastest tested entry; reset to 0 before every pick
     * in responseReceiver.
     */
    private int bestIndex=900;
    /**
     * Server group code shared by the spinner listener, the connect click and every status
     * display: 0 UK, 1 USA, 2 India, 3 Netherlands, 4 Canada, 5 France, 6 Italy, 7 the fastest
     * list. Being static it outlives this activity instance; it is written to the xcountry
     * preference only after a successful connect.
     */
    public static int  country=900;
    /**
     * The list under test; it is assigned one of MyApplication's lists by reference, and count
     * indexes into it while tests run.
     */
    public static List<UrlResponseModel> mainListLocalHostPort = new ArrayList<>();
    /**
     * Speed per test position, keyed by the value of count when each result arrived; old keys from
     * an earlier, longer run stay, but the pick loop only reads keys below the current count.
     */
    HashMap<Integer,Double> mainListHashMap = new HashMap<>();
    /**
     * Address of the fastest entry as ip:port, built in responseReceiver and parsed by
     * parseAndSaveHostPort; while it is still empty that parse returns false and no VPN starts.
     */
    String bestHostPort="";
    /**
     * Position of the test in progress; set to 0 on each connect click and raised by one per
     * received result.
     */
    int count=0;
    boolean goForward=true;
    /**
     * True means the next click on start connects, false means it disconnects; updateStatus
     * rewrites it on every poll once the service is bound.
     */
    boolean connectBtnStatus=true;
    /**
     * Country of the fastest entry from the most recent completed test run, shown in the caption
     * right after a connect.
     */
    String bestCountryNameInFastList;
    boolean isConnecting=false;
    /**
     * Reused "Disconnecting" progress dialog: shown by the cancel button and dismissed by
     * responseReceiver when the abandoned test run ends.
     */
    ProgressDialog dialog;
    boolean isFromOnDestroy;
    /**
     * True from a connect click until the connection succeeds or is cancelled; it keeps the
     * spinner hidden during polling and lets onActivityResult tell a test-driven VPN consent from
     * the first-start one.
     */
    boolean duringTest;


    /**
     * Created during construction on the main thread, so the polled updateStatus calls run there
     * and may touch views.
     */
    Handler statusHandler = new Handler();

    /**
     * This list and the next are parallel: entry i of each describes the same spinner row, so both
     * are always appended together.
     */
    List<String> spinnerFlagListStrings = new ArrayList<>();
    List<Integer> spinnerFlagListImages = new ArrayList<>();


    /**
     * Binds to Tun2HttpVpnService only to ask whether it is running; the reference it stores is
     * read by isRunning.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast relies on the service returning its own ServiceBinder, which holds for
                // the in-process binding made in onResume.
                Tun2HttpVpnService.ServiceBinder b = (Tun2HttpVpnService.ServiceBinder) binder;
                service = b.getService();
            }

        @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

    /**
     * Repeats by reposting itself after each run, once a second, until onPause removes it from
     * statusHandler.
     */
    Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            statusHandler.postDelayed(statusRunnable, 1000); // 1s timer
        }
    }
            ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAdView = findViewById(R.id.adView);
        // Banner and interstitial requests both cap ad content at the rating held in the
        // content_rating string resource.
        AdRequest bannerAdRequest = new AdRequest.Builder().setMaxAdContentRating(getResources().getString(R.string.content_rating)).build();
        mAdView.loadAd(bannerAdRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_fullscreen_banner));
        AdRequest interstitialAdRequest = new AdRequest.Builder().setMaxAdContentRating(getResources().getString(R.string.content_rating)).build();
        mInterstitialAd.loadAd(interstitialAdRequest);
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // A shown interstitial cannot be shown again, so a fresh one is requested as soon
                // as the current one closes.
                AdRequest interstitialAdRequest = new AdRequest.Builder().setMaxAdContentRating(getResources().getString(R.string.content_rating)).build();
                mInterstitialAd.loadAd(interstitialAdRequest);

            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        start=findViewById(R.id.btn_stop);
        loadingImageView=findViewById(R.id.image_loading);
        loadingTextview=findViewById(R.id.txt_loading);
        mySpinner=findViewById(R.id.spinner);
        txtConnected=findViewById(R.id.txt_connected);
        imageConnected=findViewById(R.id.image_connected);
        btn_cancel=findViewById(R.id.btn_cancel);

        // The loading GIF is bound once here; later code only toggles the visibility of this view
        // and its caption.
        Glide.with(MainActivity.this).asGif().load(R.drawable.myloading).into(loadingImageView);

        // Created once and reused by the cancel button and responseReceiver, so both work on the
        // same dialog.
        dialog=new ProgressDialog(this);

        Log.d(TAG, "onCreate: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // A running tunnel gets the connected layout straight away; only the other branch builds
        // the spinner and attaches the start and cancel listeners.
        if(isRunning()){
            connectBtnStatus=false;
            start.setText("Disconnect");
            start.setVisibility(View.VISIBLE);
            start.setBackgroundResource(R.drawable.btn_disconnect_shape);
            txtConnected.setVisibility(View.VISIBLE);
            imageConnected.setVisibility(View.VISIBLE);
            loadingImageView.setVisibility(View.INVISIBLE);
            loadingTextview.setVisibility(View.INVISIBLE);
            btn_cancel.setVisibility(View.GONE);
            mySpinner.setVisibility(View.INVISIBLE);

            SharedPreferences pref= getSharedPreferences("xxxhaha",MODE_PRIVATE);
            // Restores the group saved by the last successful connect; with nothing saved the
            // default 7 selects the fastest-list display.
            country =pref.getInt("xcountry",7);
            switch (country){
                case 0:
                    Glide.with(MainActivity.this).load(R.drawable.uk).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to United Kindom !!!");
                    break;
                case 1:
                    Glide.with(MainActivity.this).load(R.drawable.us).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to United State !!!");
                    break;
                case 2:
                    Glide.with(MainActivity.this).load(R.drawable.india).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to India !!!");
                    break;
                case 3:
                    Glide.with(MainActivity.this).load(R.drawable.netherlands).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to Netherlands !!!");
                    break;
                case 4:
                    Glide.with(MainActivity.this).load(R.drawable.canada).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to Canada !!!");
                    break;
                case 5:
                    Glide.with(MainActivity.this).load(R.drawable.france).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to France !!!");
                    break;
                case 6:
                    Glide.with(MainActivity.this).load(R.drawable.italy).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to Italy !!!");
                    break;
                // For the fastest group the caption stays hidden here; once the service is bound,
                // updateStatus fills it with the stored best country name.
                case 7:
                    Glide.with(MainActivity.this).load(R.drawable.fast).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected !!!");
                    txtConnected.setVisibility(View.INVISIBLE);
                    break;

            }
        }
        else {

            // Rows are added in a fixed order (fastest, UK, USA, India, Netherlands, Canada,
            // France, Italy) and empty groups are skipped, so a spinner position is not a country
            // code.
            if(MyApplication.FASTEST_List.size()!=0){
                spinnerFlagListImages.add(R.drawable.fast);
                spinnerFlagListStrings.add("Fastest Connection");

            }
            if(MyApplication.UK_List.size()!=0){
                spinnerFlagListImages.add(R.drawable.uk);
                spinnerFlagListStrings.add("UK");

            }
            if(MyApplication.USA_List.size()!=0){
                spinnerFlagListImages.add(R.drawable.us);
                spinnerFlagListStrings.add("USA");

            }
            if(MyApplication.INDIA_List.size()!=0){
                spinnerFlagListImages.add(R.drawable.india);
                spinnerFlagListStrings.add("India");

            }
            if(MyApplication.NETHERLAND_List.size()!=0){
                spinnerFlagListImages.add(R.drawable.netherlands);
                spinnerFlagListStrings.add("Netherlands");

            }
            if(MyApplication.CANADA_List.size()!=0){
                spinnerFlagListImages.add(R.drawable.canada);
                spinnerFlagListStrings.add("Canada");

            }
            if(MyApplication.FRANCE_List.size()!=0){
                spinnerFlagListImages.add(R.drawable.france);
                spinnerFlagListStrings.add("France");

            }
            if(MyApplication.ITALY_List.size()!=0){
                spinnerFlagListImages.add(R.drawable.italy);
                spinnerFlagListStrings.add("Italy");

            }
            mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Switching on the row's drawable id recovers the country code whatever rows
                    // were skipped. Example: with the fastest and UK lists empty, position 0 holds
                    // R.drawable.us and sets country to 1.
                    switch (spinnerFlagListImages.get(position)) {
                        case R.drawable.fast:
                            country=7;
                            break;
                        case R.drawable.uk:
                            country=0;
                            break;
                        case R.drawable.us:
                            country=1;
                            break;
                        case R.drawable.india:
                            country=2;
                            break;
                        case R.drawable.netherlands:
                            country=3;
                            break;
                        case R.drawable.canada:
                            country=4;
                            break;
                        case R.drawable.france:
                            country=5;
                            break;
                        case R.drawable.italy:
                            country=6;
                            break;
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Falls back to the fastest group; the list reference is chosen again from
                    // country on the next connect click.
                    mainListLocalHostPort=MyApplication.FASTEST_List;
                    country=7;
                }
            });
            CustomAdapterSpinner customAdapterSpinner = new CustomAdapterSpinner(getApplicationContext(), spinnerFlagListImages,spinnerFlagListStrings);
            mySpinner.setAdapter(customAdapterSpinner);
            start.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // connectBtnStatus true starts a speed test for the selected group; false
                    // tears the tunnel down.
                    if(connectBtnStatus) {
                        // The interstitial is shown only when already loaded; otherwise the
                        // connect goes on with no ad.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                        Log.d(TAG, "onClick: connect..........................!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                        // Set before any view changes so that the polled updateStatus keeps the
                        // spinner hidden while tests run.
                        duringTest=true;

                        start.setVisibility(View.INVISIBLE);
                        mySpinner.setVisibility(View.INVISIBLE);
                        txtConnected.setVisibility(View.INVISIBLE);
                        imageConnected.setVisibility(View.INVISIBLE);
                        btn_cancel.setVisibility(View.VISIBLE);

                        loadingImageView.setVisibility(View.VISIBLE);
                        loadingTextview.setVisibility(View.VISIBLE);

                        Log.d(TAG, "onClick: country >>>>>>>>>>>  "+country+"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        // Restarts the test chain at the first entry; mainListHashMap is
                        // overwritten key by key rather than cleared.
                        count = 0;
                        // Only the entry at count (0) is tested here; responseReceiver starts each
                        // following test, so tests run one at a time in list order.
                        InternetTestSpeed internetTestSpeed = new InternetTestSpeed();
                        // Each case points mainListLocalHostPort at the group's list, registers
                        // this activity as the listener and tests the first entry; a country value
                        // outside 0 to 7 matches no case and starts no test.
                        switch (country){
                            case 0:
                                Log.d(TAG, "onClick: country >>>>>>>>>>>   UK !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                mainListLocalHostPort = MyApplication.UK_List;
                                internetTestSpeed.responseListenerTestSpeed = MainActivity.this;
                                internetTestSpeed.execute(mainListLocalHostPort.get(count));
                                break;
                            case 1:
                                Log.d(TAG, "onClick: country >>>>>>>>>>>   US !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                mainListLocalHostPort = MyApplication.USA_List;
                                internetTestSpeed.responseListenerTestSpeed = MainActivity.this;
                                internetTestSpeed.execute(mainListLocalHostPort.get(count));
                                break;
                            case 2:
                                Log.d(TAG, "onClick: country >>>>>>>>>>>   INDIA !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                mainListLocalHostPort = MyApplication.INDIA_List;
                                internetTestSpeed.responseListenerTestSpeed = MainActivity.this;
                                internetTestSpeed.execute(mainListLocalHostPort.get(count));
                                break;
                            case 3:
                                Log.d(TAG, "onClick: country >>>>>>>>>>>   NETHERLAND !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                mainListLocalHostPort = MyApplication.NETHERLAND_List;
                                internetTestSpeed.responseListenerTestSpeed = MainActivity.this;
                                internetTestSpeed.execute(mainListLocalHostPort.get(count));
                                break;
                            case 4:
                                Log.d(TAG, "onClick: country >>>>>>>>>>>   canada !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                mainListLocalHostPort = MyApplication.CANADA_List;
                                internetTestSpeed.responseListenerTestSpeed = MainActivity.this;
                                internetTestSpeed.execute(mainListLocalHostPort.get(count));
                                break;
                            case 5:
                                Log.d(TAG, "onClick: country >>>>>>>>>>>  france !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                mainListLocalHostPort = MyApplication.FRANCE_List;
                                internetTestSpeed.responseListenerTestSpeed = MainActivity.this;
                                internetTestSpeed.execute(mainListLocalHostPort.get(count));
                                break;
                            case 6:
                                Log.d(TAG, "onClick: country >>>>>>>>>>>   italy !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                mainListLocalHostPort = MyApplication.ITALY_List;
                                internetTestSpeed.responseListenerTestSpeed = MainActivity.this;
                                internetTestSpeed.execute(mainListLocalHostPort.get(count));
                                break;
                            case 7:
                                Log.d(TAG, "onClick: country >>>>>>>>>>>   fast !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                mainListLocalHostPort = MyApplication.FASTEST_List;
                                internetTestSpeed.responseListenerTestSpeed = MainActivity.this;
                                internetTestSpeed.execute(mainListLocalHostPort.get(count));
                                break;
                        }

                    }
                    else {
                        Log.d(TAG, "onClick: diconnect..........................!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                        // stopVpn resets the button and spinner before asking the service to stop;
                        // the next poll confirms the new state.
                        stopVpn();

                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                }
            });
            // Starts the first-run chain: if the storage permission is granted on first start,
            // onRequestPermissionsResult goes on to request VPN consent.
            requestPermission();

            // Cancel restores the idle screen at once but does not stop the running test;
            // goForward=false makes responseReceiver discard the result and close this dialog
            // when the last test ends.
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    duringTest=false;
                    connectBtnStatus=true;
                    start.setText("Connect");
                    start.setBackgroundResource(R.drawable.btn_connect_shape);

                    start.setVisibility(View.VISIBLE);
                    mySpinner.setVisibility(View.VISIBLE);
                    txtConnected.setVisibility(View.INVISIBLE);
                    imageConnected.setVisibility(View.INVISIBLE);
                    loadingImageView.setVisibility(View.INVISIBLE);
                    loadingTextview.setVisibility(View.INVISIBLE);

                    connectBtnStatus=true;

                    goForward=false;
                    btn_cancel.setVisibility(View.GONE);

                    // Because it cannot be cancelled, the dialog blocks the screen, including a
                    // new connect, until responseReceiver dismisses it after the running test
                    // returns.
                    dialog.setTitle("Disconnecting");
                    dialog.setMessage("Please wait...!!!");
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }
    }



    /**
     * Called only from a storage permission grant on first start, and does nothing beyond
     * startVpn.
     */
    private void getPrimaryRequest() {
        startVpn();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disables the settings entry whenever the start button is disabled, so the two stay in
        // step each time the menu is prepared.
        menu.findItem(R.id.action_activity_settings).setEnabled(start.isEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_activity_settings:
                startActivity(new Intent(this, SimplePreferenceActivity.class));
                break;

            case R.id.ads:
                mInterstitialAd.show();
                break;
            case R.id.privacy:
                // Opens the privacy address from the privacy_link string resource in whatever app
                // handles ACTION_VIEW.
                String privacyLink = getString(R.string.privacy_link);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(privacyLink));
                startActivity(browserIntent);
                break;

            case R.id.action_show_about:
                // Title is the app name followed directly by the installed version name, and the
                // message repeats the app name.
                new AlertDialog.Builder(this).setTitle(getString(R.string.app_name) + getVersionName()).setMessage(R.string.app_name).show();
                break;
            case R.id.share:
                // Plain-text share through a chooser; the text holds the shareApp string and a
                // store listing address built from this package's name.
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                String sAux = " ";
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, sAux);
                sAux = "\n "+getString(R.string.shareApp)+" \n\n";
                i.putExtra(android.content.Intent.EXTRA_TEXT, sAux+"https://play.google.com/store/apps/details?id="+getPackageName()+"\n\n");
                startActivity(Intent.createChooser(i, "choose one"));
               break;



            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Returns null when no PackageManager is available or this package's info cannot be found;
     * otherwise the installed version name.
     */
    String getVersionName() {
        PackageManager packageManager = getPackageManager();
        if (packageManager == null)
            return null;
        try {
            return packageManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Refreshes at once, then starts the poll 100 ms later; until the binding below connects,
        // service is null and each poll returns early.
        updateStatus();
        statusHandler.postDelayed(statusRunnable, 100);
        Intent serviceIntent = new Intent(this, Tun2HttpVpnService.class);
        // BIND_AUTO_CREATE creates the service if needed so it can be queried; this binding is
        // undone in onPause, keeping bind and unbind paired per resume.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }



    /**
     * False both when the service is not bound yet and when it reports that it is not running.
     */
    boolean isRunning() {
        return service != null && service.isRunning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll and releases the binding made in onResume, so no updates touch the views
        // while paused.
        statusHandler.removeCallbacks(statusRunnable);
        unbindService(serviceConnection);
    }

    void updateStatus() {            Log.d(TAG, "updateStatus: .... is calling!!!!!!!!!!!!!!!!!!!!");
        // Without a bound service the running state is unknown, so the current screen is left as
        // it is.
        if (null == service) return;
        if (isRunning()) {
            connectBtnStatus=false;
            start.setText("Disconnect");
            start.setVisibility(View.VISIBLE);
            start.setBackgroundResource(R.drawable.btn_disconnect_shape);
            txtConnected.setVisibility(View.VISIBLE);
            imageConnected.setVisibility(View.VISIBLE);
            loadingImageView.setVisibility(View.INVISIBLE);
            loadingTextview.setVisibility(View.INVISIBLE);
            btn_cancel.setVisibility(View.GONE);
            mySpinner.setVisibility(View.INVISIBLE);



            SharedPreferences pref= getSharedPreferences("xxxhaha",MODE_PRIVATE);
            // Each poll while running overwrites the static country with the saved value, so the
            // display follows the group of the last successful connect.
            country =pref.getInt("xcountry",7);
            switch (country){
                case 0:
                    Glide.with(MainActivity.this).load(R.drawable.uk).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to United Kindom !!!");
                    break;
                case 1:
                    Glide.with(MainActivity.this).load(R.drawable.us).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to United State !!!");
                    break;
                case 2:
                    Glide.with(MainActivity.this).load(R.drawable.india).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to India !!!");
                    break;
                case 3:
                    Glide.with(MainActivity.this).load(R.drawable.netherlands).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to Netherlands !!!");
                    break;
                case 4:
                    Glide.with(MainActivity.this).load(R.drawable.canada).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to Canada !!!");
                    break;
                case 5:
                    Glide.with(MainActivity.this).load(R.drawable.france).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to France !!!");
                    break;
                case 6:
                    Glide.with(MainActivity.this).load(R.drawable.italy).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    txtConnected.setText("Connected to Italy !!!");
                    break;
                case 7:
                    Glide.with(MainActivity.this).load(R.drawable.fast).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                    // The fastest group shows the country name that responseReceiver saved for the
                    // best entry, or XXX if none has been saved.
                    SharedPreferences bestCountryPref= getSharedPreferences("bestcountrypref",MODE_PRIVATE);
                    String bestCountry=bestCountryPref.getString("best","XXX");

                    txtConnected.setText("Connected to "+bestCountry+" !!!");
                    break;

            }
        }
        else {
            // Idle state: only the button, spinner, flag and caption are reset; the loading views
            // and button visibility are left alone, so a test in progress keeps its loading
            // screen.
            connectBtnStatus=true;

            start.setText("Connect");
            start.setBackgroundResource(R.drawable.btn_connect_shape);
            // The spinner stays hidden while a speed test runs, so the group cannot change
            // mid-test.
            if(duringTest){
                mySpinner.setVisibility(View.INVISIBLE);}
            else {
                mySpinner.setVisibility(View.VISIBLE);
            }
            txtConnected.setVisibility(View.INVISIBLE);
            imageConnected.setVisibility(View.INVISIBLE);

            connectBtnStatus=true;

        }
    }

    /**
     * Resets the controls to the idle layout right away, then asks Tun2HttpVpnService to stop
     * through its static helper.
     */
    private void stopVpn() {

        connectBtnStatus=true;

        start.setText("Connect");
        start.setBackgroundResource(R.drawable.btn_connect_shape);
            mySpinner.setVisibility(View.VISIBLE);

        txtConnected.setVisibility(View.INVISIBLE);
        imageConnected.setVisibility(View.INVISIBLE);

        connectBtnStatus=true;

        Tun2HttpVpnService.stop(this);
    }

    /**
     * VpnService.prepare returns null when this app may already run a VPN; the activity result is
     * then delivered directly with RESULT_OK, the value the system consent screen returns on
     * acceptance and the success branch in onActivityResult checks.
     */
    private void startVpn() {
        // When an Intent is returned, the system consent screen is shown and its answer arrives in
        // onActivityResult.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // The request code is not checked in onActivityResult, so 0 serves for every consent
            // request.
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        SharedPreferences settings = getSharedPreferences("firstpref", MODE_PRIVATE);
        // firstStart stays true until the first result with no speed test running has been
        // handled.
        boolean firstStart = settings.getBoolean("firstStart", true);

        // The first result outside a speed test (the consent flow started after the storage grant)
        // only marks that the permission flow has run once
        if(firstStart && !duringTest){

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstStart", false);
            editor.apply();
        }
        else {
            // Connects only when consent was given and bestHostPort was parsed and saved; a
            // declined consent or an unusable address starts nothing.
            if (result == RESULT_OK && parseAndSaveHostPort()) {

                    // onActivityResult runs on the main thread, so runOnUiThread runs this block
                    // at once, before the service start below.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences preferences = getSharedPreferences("xxxhaha",
                                    MODE_PRIVATE);
                            SharedPreferences.Editor aPrefsEditor = preferences.edit();
                            // Persisting country lets onCreate and updateStatus show the right
                            // flag and caption while the tunnel runs.
                            aPrefsEditor.putInt("xcountry", country);
                            aPrefsEditor.apply();

                            duringTest=false;
                            connectBtnStatus=false;
                            start.setText("Disconnect");
                            start.setVisibility(View.VISIBLE);
                            start.setBackgroundResource(R.drawable.btn_disconnect_shape);
                            txtConnected.setVisibility(View.VISIBLE);
                            imageConnected.setVisibility(View.VISIBLE);
                            loadingImageView.setVisibility(View.INVISIBLE);
                            loadingTextview.setVisibility(View.INVISIBLE);
                            btn_cancel.setVisibility(View.GONE);

                            switch (country){
                                case 0:
                                    Glide.with(MainActivity.this).load(R.drawable.uk).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                                    txtConnected.setText("Connected to United Kindom !!!");
                                    break;
                                case 1:
                                    Glide.with(MainActivity.this).load(R.drawable.us).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                                    txtConnected.setText("Connected to United State !!!");
                                    break;
                                case 2:
                                    Glide.with(MainActivity.this).load(R.drawable.india).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                                    txtConnected.setText("Connected to India !!!");
                                    break;
                                case 3:
                                    Glide.with(MainActivity.this).load(R.drawable.netherlands).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                                    txtConnected.setText("Connected to Netherlands !!!");
                                    break;
                                case 4:
                                    Glide.with(MainActivity.this).load(R.drawable.canada).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                                    txtConnected.setText("Connected to Canada !!!");
                                    break;
                                case 5:
                                    Glide.with(MainActivity.this).load(R.drawable.france).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                                    txtConnected.setText("Connected to France !!!");
                                    break;
                                case 6:
                                    Glide.with(MainActivity.this).load(R.drawable.italy).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                                    txtConnected.setText("Connected to Italy !!!");
                                    break;
                                case 7:
                                    Glide.with(MainActivity.this).load(R.drawable.fast).apply(RequestOptions.fitCenterTransform()).into(imageConnected);
                                    // Uses the country from the test run that just ended, already
                                    // in memory, instead of reading the stored preference.
                                    txtConnected.setText("Connected to "+bestCountryNameInFastList+" !!!");
                                    break;

                            }



                        }
                    });

                    Log.d(TAG, "actual vpn service run.... ");

                    // Started only after parseAndSaveHostPort has committed the chosen host and
                    // port to the default preferences.
                    Tun2HttpVpnService.start(this);
            }
        }
    }


    /**
     * Splits bestHostPort at ':' and stores host and port in the default preferences. Example:
     * "w.x.y.z:8080" stores host w.x.y.z and port 8080, and with no colon the port stays 0. A
     * non-numeric port, or a host without exactly four dot-separated parts (such as
     * "example.com"), returns false and saves nothing.
     */
    private boolean parseAndSaveHostPort() {
        String host;
        int port = 0;

        if (bestHostPort.isEmpty()){
            Log.d(TAG, "parseAndSaveHostPort:  bestHostPort is empty");
            return false;
        }
        String[] fields = bestHostPort.split(":");
        if (fields.length > 1) {
            try {
                port = Integer.parseInt(fields[1]);
            } catch (Exception e) {
                Log.d(TAG, "parseAndSaveHostPort:  bestHostPort is invalid1"); return false;
            }
        }
        host = fields[0];
        // Only counts the dot-separated parts; the parts themselves are not checked to be numbers.
        if (host.split("\\.").length != 4){
            Log.d(TAG, "parseAndSaveHostPort:  bestHostPort is invalid2"); return false;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("pref_proxy_host", host);
        edit.putInt("pref_proxy_port", port);
        Log.d(TAG, "parseAndSaveHostPort: >>>>"+host+":"+port);
        // commit writes synchronously, so the values are stored before this method returns true
        // and the caller starts the service.
        edit.commit();
        return true;
    }

    private void requestPermission() {
        // Requests the permission only when it is missing; if it is already granted, nothing
        // follows from here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 8000);
        }
    }

    /**
     * 8000 matches the request code in requestPermission. A denial asks again while the system
     * still shows its dialog; a grant on first start begins the VPN consent flow through
     * getPrimaryRequest.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8000:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences settings = getSharedPreferences("firstpref", MODE_PRIVATE);
                    boolean firstStart = settings.getBoolean("firstStart", true);

                    if(firstStart){
                        getPrimaryRequest();
                    }
                } else if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermission();
                }
                break;
        }
    }

    @Override
    public void responseReceiver(String speed) {
        // Stores the result under the current position; the speed text must parse as a double
        // after trimming, or Double.valueOf throws NumberFormatException.
        mainListHashMap.put(count,Double.valueOf(speed.trim()));
        count++;
        // While entries remain, the next one is tested with a new task, since a task object is
        // used for a single execute.
        if (count<mainListLocalHostPort.size()){
            InternetTestSpeed internetTestSpeed =new InternetTestSpeed();
            internetTestSpeed.responseListenerTestSpeed = this;
            internetTestSpeed.execute(mainListLocalHostPort.get(count));
        }
        else {
            // Picks the entry with the largest measured value; the strict comparison keeps the
            // earlier index on a tie. Example: results {0: 1.5, 1: 4.2, 2: 4.2} give bestIndex
            // 1.
            bestIndex=0;
            for (int i=1;i<count;i++){
                if (mainListHashMap.get(i)>mainListHashMap.get(bestIndex) ){
                    bestIndex=i;
                }
            }
            // The chosen entry's ip and port are joined as ip:port, the form parseAndSaveHostPort
            // expects.
            bestHostPort=mainListLocalHostPort.get(bestIndex).getIp()+":"+mainListLocalHostPort.get(bestIndex).getPort();

            bestCountryNameInFastList=mainListLocalHostPort.get(bestIndex).getCountry();

            // Saved so that updateStatus can name the chosen country for the fastest group after
            // the activity is recreated.
            SharedPreferences bestCountryPref = getSharedPreferences("bestcountrypref",MODE_PRIVATE);
            SharedPreferences.Editor editor=bestCountryPref.edit();
            editor.putString("best",bestCountryNameInFastList);
            editor.apply();

            Log.d(TAG,"bestHostPort "+bestHostPort+"    "+bestIndex);
            Log.d(TAG,"start vpn........!!!!!!!!!");
            // goForward is false only after the cancel button was pressed during the test; the
            // result is then dropped, the "Disconnecting" dialog closed and the flag reset for the
            // next test.
            if (goForward){
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                startVpn();

            }
            else {
                dialog.dismiss();
                goForward=true;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity together with the activities below it in the task,
        // instead of the default back step.
        finishAffinity();
    }

}
