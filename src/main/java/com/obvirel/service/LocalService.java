package com.obvirel.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.obvirel.activity.DeviceListAct;
import com.obvirel.server.AutomationServer;
import com.obvirel.utils.Functions;
import com.obvirel.utils.SharedPref;

import java.io.IOException;

// Keeps the link to the charger and the web server while the app runs, and switches the charger
// off at the stored max level and on at the stored min level.
public class LocalService extends Service {

    private static final String TAG = "LocalService";
    private static final int PORT = 8080;

    /**
     * Static so other classes reach the link; null before onCreate and after onDestroy.
     */
    public static BluetoothSerialService mSerialService;

    private AutomationServer server;
    // The last command that reached the charger: true for on, false for off, null for none yet.
    private Boolean chargerOn;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPref.init(this);
        // Must exist before the battery receiver is registered, as onBatteryChanged writes to it.
        mSerialService = new BluetoothSerialService(this);
        // DeviceListAct stores the picked device, so the first pick connects here.
        String address = SharedPref.read(DeviceListAct.EXTRA_DEVICE_ADDRESS, null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address != null && adapter != null) {
            mSerialService.connect(adapter.getRemoteDevice(address));
        }
        server = new AutomationServer(PORT, this);
        try {
            server.start();
        } catch (IOException e) {
            Log.e(TAG, "The web server could not open port " + PORT, e);
        }
        // Registered last: the battery intent is sticky, so the receiver may fire at once and
        // needs everything above ready.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no battery change writes to mSerialService after it is nulled.
        unregisterReceiver(batteryReceiver);
        server.stop();
        mSerialService.stop();
        mSerialService = null;
        super.onDestroy();
    }

    private void onBatteryChanged(Intent battery) {
        // "value" is true for any health but good, unknown included.
        sendBroadcast(new Intent("obvirel_my_stat").putExtra("battery", Functions.isCharging(battery)));
        int health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        sendBroadcast(new Intent("obvirel_val").putExtra("value", health != BatteryManager.BATTERY_HEALTH_GOOD));

        String max = SharedPref.read("max", null);
        String min = SharedPref.read("min", null);
        int level = Functions.batteryLevel(battery);
        // Nothing is switched until both levels are stored and the level is known.
        if (max == null || min == null || level < 0) {
            return;
        }
        // Between the levels nothing is sent. With max 99 and min 93: 99 sends "0", 93 sends "1",
        // 95 sends nothing. Max is tested first, so it wins if the levels overlap.
        Boolean wanted = null;
        if (level >= Double.parseDouble(max)) {
            wanted = false;
        } else if (level <= Double.parseDouble(min)) {
            wanted = true;
        }
        // A command that could not be sent is sent again with the next battery change.
        if (wanted != null && !wanted.equals(chargerOn) && mSerialService.write(wanted ? "1" : "0")) {
            // Recorded only after a successful write, so each state is sent once until it changes.
            chargerOn = wanted;
        }
    }
}
