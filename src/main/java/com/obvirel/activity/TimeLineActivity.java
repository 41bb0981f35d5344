/*
 * Runs a drawer-driven screen that switches among four fragments in one container, prompts the
 * user to turn Bluetooth on, and shows connection and health status received as broadcasts.
 * onCreate binds the views, gets the fragment manager and the default Bluetooth adapter, seeds
 * stored credentials, registers a receiver and shows the home fragment. Later steps depend on that
 * order. Drawer picks either switch fragments through the load methods, which hide the others, or
 * open a device picker. The picked address is handed to LocalService's serial service, and the
 * service is started if it is not already running. Several picks also request an interstitial ad,
 * which is shown as soon as it loads.
 */
package com.obvirel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvirel.R;
import com.obvirel.fragment.BuyFragment;
import com.obvirel.fragment.HomeFragment;
import com.obvirel.fragment.MobileInfoFragment;
import com.obvirel.fragment.WebServerFragment;
import com.obvirel.service.LocalService;
import com.obvirel.utils.ServiceTools;
import com.obvirel.utils.SharedPref;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Handles its own drawer item taps. Fragment instances are kept in fields and reused, so returning
 * to a section shows the existing fragment instead of building a new one. The exception is the
 * back button, which puts a fresh instance in the field.
 */
public class TimeLineActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes that onActivityResult uses to tell results apart: 1 is the device picker and 2
     * is the system prompt to enable Bluetooth.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    public Context context;
    private static final int REQUEST_ENABLE_BT = 2;
    private TextView max_tv, min_tv;
    private TextView bluetoothConnectedTv;
    private Button addblt_bt, use_btn;
    private EditText addMinEt, addMaxEt;
    private String addMin, addMax;
    private FloatingActionButton fab;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothReceiver bluetoothReceiver;
    private TextView system_status;
    private String connectedBt;
    /**
     * Refreshed from ServiceTools on each loadService call and read only there.
     */
    private boolean isServiceRunning;
    private Intent intent;
    private boolean isBatteryStat;
    /**
     * Created up front, unlike mHomeFragment, so the isAdded and isVisible checks in the load
     * methods and in onBackPressed can run on them before they are ever shown.
     */
    private  MobileInfoFragment mobileInfoFragment = new MobileInfoFragment();
    private  WebServerFragment webServerFragment = new WebServerFragment();
    private  BuyFragment mBuyFragment = new BuyFragment();
    /**
     * Null until loadHomeFragment first runs. The other load methods call isAdded on it, so they
     * rely on onCreate having loaded home first.
     */
    private HomeFragment mHomeFragment;
    private FragmentManager manager;
    /**
     * Set when the user agrees to enable Bluetooth and cleared in every onStart. While it is set,
     * onResume does not prompt again.
     */
    private boolean mEnablingBT;
    private InterstitialAd mInterstitialAd;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line);
        // Stored before SharedPref.init and loadService, both of which take this
        // context rather than the activity directly.
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // findViews must run before initializeReceiver, because the receiver writes to
        // bluetoothConnectedTv and system_status as soon as broadcasts arrive.
        findViews();
        // The manager is needed by loadHomeFragment below, and the adapter is needed by onResume,
        // which runs after onCreate returns.
        initializeObjs();
        SharedPref.init(context);
        showAds();
        initializeReceiver();
        // Reads and writes SharedPref, so it must come after SharedPref.init above.
        addServerCredentials();
        loadHomeFragment();
        setNavigationDrawer(toolbar);
    }

    // add default username/password to SharedPref
    private void addServerCredentials() {
        String username=SharedPref.read("username", null);
        String password=SharedPref.read("password", null);
        // Defaults are written only when both keys are absent. If just one key is stored, neither
        // is touched, so an existing saved value is never overwritten.
        if (username==null && password==null) {
            SharedPref.write("username", "super@admin.com");
            SharedPref.write("password", "123");
        }
    }

    // set navigation drawer menu
    private void setNavigationDrawer(Toolbar toolbar) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer. syncState makes the icon match
        // whether the drawer is open at this moment.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer!=null) {
            drawer.addDrawerListener(toggle);
        }
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView!=null) {
            // Sends menu taps to onNavigationItemSelected below.
            navigationView.setNavigationItemSelectedListener(this);
        }
    }

    //initializing object :)
    private void initializeObjs() {
        manager=getSupportFragmentManager();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    //showing logout dialog
    public void showLogoutDialog(Context context, String message) {
        // The context is passed in rather than taken from the activity; the only caller here
        // passes this activity. "No" just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" leaves, whichever fragment is showing.
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer!=null) {
            // Checks run in order. An open drawer is closed first. Otherwise a visible non-home
            // fragment sends the user back to home. Only when home is showing does the default
            // back behaviour run.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (mobileInfoFragment.isVisible()) {
                loadHomeFragment();
                // The field gets a fresh instance after loadHomeFragment has hidden the old one.
                // The next visit therefore adds a new fragment, while the old instance stays
                // hidden in the container.
                mobileInfoFragment=new MobileInfoFragment();
            } else if (webServerFragment.isVisible()) {
                loadHomeFragment();
                webServerFragment=new WebServerFragment();
            } else if (mBuyFragment.isVisible()) {
                loadHomeFragment();
                mBuyFragment=new BuyFragment();
            } else {
                super.onBackPressed();
            }
        }
    }

    //navigation drawer menu actions
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home, the device picker, the web server page and the product page each request an ad;
        // mobile info, buy and logout do not.
        if (id == R.id.nav_home) {
            showAds();
            loadHomeFragment();
        } else if (id == R.id.nav_add_bt) {
            showAds();
            Intent serverIntent = new Intent(this, DeviceListAct.class);
            // The picked device comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        } else if (id == R.id.nav_mobile_info) {
            loadMobileFragment();
        } else if (id == R.id.nav_we_server) {
            showAds();
            loadWebServerIp();
        } else if (id == R.id.nav_buy) {
            loadBuyFragment();
        } else if (id == R.id.nav_works) {
            // Shows an ad and opens the product page directly, so the page opens once.
            showAds();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://store.example/wireless-charger/"));
            startActivity(i);
        } else if (id == R.id.nav_logiut) {
            showLogoutDialog(this,"Are you sure want to logout");
        }

        // The drawer is closed after every pick, and returning true marks the tapped item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer!=null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    //showing ad, then opening the product page when it is closed
    private void showAdsForUsage() {
        // Uses the same load-then-show flow as showAds, but onAdClosed opens the product page in a
        // browser once the ad is dismissed. If the ad fails to load, the empty callbacks mean
        // nothing opens.
        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ads_app_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                String url = "http://store.example/wireless-charger/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    //load mobile info fragment
    private void loadMobileFragment() {
        FragmentTransaction fTransac=manager.beginTransaction();
        // On the first visit the fragment is added with commitAllowingStateLoss, which does not
        // throw if the activity state was already saved. Later visits show the existing instance,
        // hide the other three and use a plain commit. All four fragments use the same container
        // and the tag "0", so a lookup by tag cannot tell them apart.
        if (!mobileInfoFragment.isAdded() && !mobileInfoFragment.isVisible()) {
            fTransac.add(R.id.contentContainer, mobileInfoFragment, "0");
            fTransac.commitAllowingStateLoss();
            if (mHomeFragment.isAdded()) fTransac.hide(mHomeFragment);
            if (webServerFragment.isAdded()) fTransac.hide(webServerFragment);
            if (mBuyFragment.isAdded()) fTransac.hide(mBuyFragment);
        } else {
            fTransac.show(mobileInfoFragment);
            if (webServerFragment.isAdded()) fTransac.hide(webServerFragment);
            if (mHomeFragment.isAdded()) fTransac.hide(mHomeFragment);
            if (mBuyFragment.isAdded()) fTransac.hide(mBuyFragment);
            fTransac.commit();
        }
    }

    //load home fragment
    private void loadHomeFragment() {
        final FragmentTransaction fragmentTransaction=manager.beginTransaction();
        // Created lazily here, which is why onCreate loads home before any other load method can
        // run.
        if (mHomeFragment==null) {
            mHomeFragment=new HomeFragment();
        }
        // Uses the same add-or-show logic as loadMobileFragment, with home as the fragment shown
        // and the other three hidden when added.
        if (!mHomeFragment.isAdded() && !mHomeFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, mHomeFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) fragmentTransaction.hide(mobileInfoFragment);
            if (webServerFragment.isAdded()) fragmentTransaction.hide(webServerFragment);
            if (mBuyFragment.isAdded()) fragmentTransaction.hide(mBuyFragment);
        } else {
            fragmentTransaction.show(mHomeFragment);
            if (mobileInfoFragment.isAdded()) fragmentTransaction.hide(mobileInfoFragment);
            if (webServerFragment.isAdded()) fragmentTransaction.hide(webServerFragment);
            if (mBuyFragment.isAdded()) fragmentTransaction.hide(mBuyFragment);
            fragmentTransaction.commit();
        }

    }

    //load webserver IP fragment
    private void loadWebServerIp() {
        FragmentTransaction fragmentTransaction=manager.beginTransaction();
        // Same pattern as the other load methods: the web server fragment is added on the first
        // visit and shown on later ones, with the others hidden.
        if (!webServerFragment.isAdded() && !webServerFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer,webServerFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) fragmentTransaction.hide(mobileInfoFragment);
            if (mHomeFragment.isAdded()) fragmentTransaction.hide(mHomeFragment);
            if (mBuyFragment.isAdded()) fragmentTransaction.hide(mBuyFragment);
        } else {
            fragmentTransaction.show(webServerFragment);
            if (mobileInfoFragment.isAdded()) fragmentTransaction.hide(mobileInfoFragment);
            if (mHomeFragment.isAdded()) fragmentTransaction.hide(mHomeFragment);
            if (mBuyFragment.isAdded()) fragmentTransaction.hide(mBuyFragment);
            fragmentTransaction.commit();
        }
    }

    //load buy fragment
    private void loadBuyFragment() {
        FragmentTransaction fragmentTransaction=manager.beginTransaction();
        // Same pattern again, with the buy fragment as the one added or shown.
        if (!mBuyFragment.isAdded() && !mBuyFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, mBuyFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) fragmentTransaction.hide(mobileInfoFragment);
            if (mHomeFragment.isAdded()) fragmentTransaction.hide(mHomeFragment);
            if (webServerFragment.isAdded()) fragmentTransaction.hide(webServerFragment);
        } else {
            fragmentTransaction.show(mBuyFragment);
            if (mobileInfoFragment.isAdded()) fragmentTransaction.hide(mobileInfoFragment);
            if (mHomeFragment.isAdded()) fragmentTransaction.hide(mHomeFragment);
            if (webServerFragment.isAdded()) fragmentTransaction.hide(webServerFragment);
            fragmentTransaction.commit();
        }
    }

    //show interstitial ad once it is loaded
    private void showAds() {
        // Builds a new InterstitialAd on every call, so each pick requests its own ad. The local
        // variable shadows the field of the same name. The listener shows the ad as soon as it has
        // loaded, and a failed load just leaves the screen as it is.
        final InterstitialAd mInterstitialAd=new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ads_app_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared each time the activity becomes visible again, so the next onResume may prompt
        // again if Bluetooth is still off.
        mEnablingBT = false;
    }

    //Alert dialog for turn on bluetooth
    @Override
    protected void onResume() {
        super.onResume();
        // No prompt appears when the device has no Bluetooth adapter (getDefaultAdapter returned
        // null) or while an enable request is pending.
        if (!mEnablingBT && mBluetoothAdapter !=null){
            if(!mBluetoothAdapter.isEnabled()) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage(R.string.alert_dialog_turn_on_bt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_dialog_warning_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Set before the system prompt is launched, so onResume
                                        // does not stack a second dialog while the request is
                                        // open.
                                        mEnablingBT=true;
                                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Declining leads to the no-Bluetooth dialog, whose only
                                        // button finishes the activity.
                                        finishDialogNoBluetooth();
                                    }
                                });AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListAct.EXTRA_DEVICE_ADDRESS);

                    // Turns the picked address string into a BluetoothDevice. If the static serial
                    // service exists, stop drops its current link before connect, so only the
                    // newly picked device is being connected.
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

                    if (LocalService.mSerialService !=null){
                        LocalService.mSerialService.stop();
                        LocalService.mSerialService.connect(device);
                    }

                    // Runs even when mSerialService is null. In that case the service is started,
                    // but this call does not connect the device.
                    loadService();
                }
                break;
            case REQUEST_ENABLE_BT:
                // Any result other than RESULT_OK, such as the user refusing the system prompt,
                // ends in the dialog that finishes the activity.
                if (resultCode != Activity.RESULT_OK) {
                    finishDialogNoBluetooth();
                }
                break;

        }
    }

    private void loadService() {
        intent = new Intent( context,LocalService.class );
        // Calls startService only when ServiceTools reports LocalService as not running, so
        // repeated device picks do not start it again.
        isServiceRunning = ServiceTools.isServiceRunning(context,LocalService.class);
        if(!isServiceRunning){
            startService( intent );
        }
    }


    /**
     * Looks up views in the layout set in onCreate. It must run before the receiver is registered,
     * because the receiver writes to two of these views.
     */
    private void findViews() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        max_tv = (TextView) findViewById(R.id.max_et);
        min_tv = (TextView) findViewById(R.id.min_et);
        bluetoothConnectedTv = (TextView) findViewById(R.id.bluetoothConnectedTv);
        system_status = (TextView) findViewById(R.id.system_status);

    }

    //alert dialog when bluetooth is disable
    public void finishDialogNoBluetooth() {
        // The dialog is not cancelable, so back presses and outside taps cannot dismiss it. OK is
        // the only way out, and it finishes the activity.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_dialog_no_bt)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initializeReceiver, which is called from onCreate.
        unregisterReceiver(bluetoothReceiver);
        System.gc();
    }

    private void initializeReceiver() {
        bluetoothReceiver = new BluetoothReceiver();
        // Accepts five custom action strings, which BluetoothReceiver tells apart. Because
        // registerReceiver is called without a handler, onReceive runs on the main thread.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("obvirel_One");
        intentFilter.addAction("obvirel_Two");
        intentFilter.addAction("obvirel_Three");
        intentFilter.addAction("obvirel_my_stat");
        intentFilter.addAction("obvirel_val");

        registerReceiver(bluetoothReceiver, intentFilter);
    }

    //bluetooth receiver for getting connection status
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Actions are compared case-insensitively. "obvirel_One" and "obvirel_Two" show a
            // red status with their message text, while "obvirel_Three" shows green with the
            // device name.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("obvirel_One")) {
                // A missing "message1" extra gives a null string, which TextView shows as empty
                // text.
                bluetoothConnectedTv.setBackgroundResource(R.color.Red);
                bluetoothConnectedTv.setText(intent.getStringExtra("message1"));

            } else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("obvirel_Two")) {
                bluetoothConnectedTv.setBackgroundResource(R.color.Red);
                bluetoothConnectedTv.setText(intent.getStringExtra("message2"));

            } else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("obvirel_Three")) {
                // The name is kept in connectedBt and also used to build the "Connected to" label;
                // a missing extra shows as "Connected to null".
                connectedBt = intent.getStringExtra("message3");
                bluetoothConnectedTv.setBackgroundResource(R.color.Green);
                bluetoothConnectedTv.setText("Connected to " + connectedBt);

            } else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("obvirel_my_stat")) {
                // The current value is passed as the default, so a broadcast without the "battery"
                // extra leaves isBatteryStat unchanged.
                isBatteryStat = intent.getBooleanExtra("battery", isBatteryStat);
            } else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("obvirel_val")) {
                // The same default applies: a missing "value" extra keeps the previous state. For
                // example, a broadcast with value=false turns the view green, and a later one with
                // no extra leaves it green.
                isSystemUnhealthy = intent.getBooleanExtra("value", isSystemUnhealthy);
                if (isSystemUnhealthy) {
                    // onReceive already runs on the main thread here, so runOnUiThread runs the
                    // Runnable at once instead of posting it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            system_status.setBackgroundResource(R.color.Red);
                            system_status.setText("System Unhealthy");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            system_status.setBackgroundResource(R.color.Green);
                            system_status.setText("System Healthy");
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts true, so before any "obvirel_val" broadcast carries the extra, the stored state
     * counts as unhealthy.
     */
    private boolean isSystemUnhealthy = true;

}
