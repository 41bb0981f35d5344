/*
 * Offers the phone's paired Bluetooth devices as a list. A tap saves the chosen address in the
 * settings under EXTRA_DEVICE_ADDRESS, returns it in the result intent and closes the screen.
 * Without a Bluetooth adapter the list is empty.
 */
package com.obvirel.activity;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvirel.R;
import com.obvirel.utils.SharedPref;

import java.util.ArrayList;
import java.util.List;

// Lists the paired Bluetooth devices; a tap returns the device's address to the caller.
public class DeviceListAct extends ListActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Filled in the same order as the adapter's labels, so a list position picks its device here.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Opens the settings that onListItemClick writes to.
        SharedPref.init(this);
        ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        setListAdapter(names);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        String address = devices.get(position).getAddress();
        // LocalService connects to the stored device when it is created.
        SharedPref.write(EXTRA_DEVICE_ADDRESS, address);
        // The same key names both the result extra and the stored setting.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, address));
        finish();
    }
}
