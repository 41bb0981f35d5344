/*
 * Shows the battery charge percentage with a charging or charged icon. onAttach registers a
 * battery-change receiver on the host Context, and onDestroy unregisters it from that same
 * Context, so the two calls must stay paired. onCreateView binds the views and reads the current
 * sticky battery intent to set the first percentage. After that, the receiver rewrites the text
 * and icon on each broadcast. getLocalBat reads the same intent only to set isChargedActivated.
 */
package com.obvirel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirel.R;

public class MobileInfoFragment extends Fragment {

    private TextView batteryLevelTv;
    private ImageView batteryChargingIv;
    private Context _context;
    /**
     * Set only by getLocalBat: true when charging, false when not charging, and left unchanged for
     * any other status.
     */
    private boolean isChargedActivated;
    private MyBatteryBroadcastReceiver myBatteryBroadcastReceiver;

    public MobileInfoFragment() {
        // Required empty public constructor
    }

        @Override
        public void onAttach (Context context){
            super.onAttach(context);

            this._context = context;
            myBatteryBroadcastReceiver = new MyBatteryBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Paired with the unregister in onDestroy, which must use the same Context and the
            // same receiver instance.
            _context.registerReceiver(myBatteryBroadcastReceiver, intentFilter);
        }


        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_mobile_info, container, false);
            findViews(view);
            getLocalBat();
            // getBatteryLevel is called twice here, and each call reads the sticky intent again.
            if (getBatteryLevel() != null) {
                batteryLevelTv.setText(getBatteryLevel());
            }
            return view;
        }

    private void findViews(View view) {
        batteryLevelTv = (TextView) view.findViewById(R.id.textView2);
        batteryChargingIv = (ImageView) view.findViewById(R.id.imageView2);
    }



    public void getLocalBat() {

        // Passing a null receiver only returns the current sticky ACTION_BATTERY_CHANGED intent
        // and registers nothing.
        Intent batteryIntent = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int rawlevel = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
        // Scale is held as a double so rawlevel / scale divides in floating point; with two ints,
        // 45 / 100 would give 0.
        double scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;
        double level = -1;
        if (rawlevel >= 0 && scale > 0) {
            level = rawlevel / scale;
        }
        int status = 0;
        if (batteryIntent != null) {
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {

            isChargedActivated = true;

        } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {

            isChargedActivated = false;
        }

    }

    public String getBatteryLevel() {
        Intent batteryIntent = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        double scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        double level = -1;
        if (rawlevel >= 0 && scale > 0) {
            level = rawlevel / scale;
        }
        // Example: level 45 and scale 100 give 0.45, and 45.0 rounds to "45". If either extra is
        // missing, level stays -1 and the result is "-100".
        return String.valueOf(Math.round(level * 100));
    }

    private class MyBatteryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action comparison ignores case. Statuses not listed below, such as unknown,
            // leave the views unchanged.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                int status = 0;
                if (intent != null) {
                    status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                }
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    double level = -1;
                    if (rawlevel >= 0 && scale > 0) {
                        level = rawlevel / scale;
                    }
                    // Uses the same percentage arithmetic as getBatteryLevel, with a "% Charging"
                    // suffix.
                    batteryLevelTv.setText(String.valueOf(Math.round(level * 100)) + "% Charging");
                    batteryChargingIv.setBackgroundResource(R.mipmap.ic_battery_charging);
                } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL) {

                    // Full, discharging and not-charging all share the "% Charged" text and icon.
                    int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    double level = -1;
                    if (rawlevel >= 0 && scale > 0) {
                        level = rawlevel / scale;
                    }
                    batteryLevelTv.setText(String.valueOf(Math.round(level * 100)) + "% Charged");
                    batteryChargingIv.setBackgroundResource(R.mipmap.ic_battery_charged);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _context.unregisterReceiver(myBatteryBroadcastReceiver);
    }
}
