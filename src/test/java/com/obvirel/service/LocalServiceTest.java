/*
 * Tests LocalService together with TimeLineActivity and DeviceListAct on Robolectric's Bluetooth
 * shadows. Two devices are paired. pick goes through the drawer's add-device item, the device list
 * and the result handed back, which stores the address and starts the service; creating the
 * service then connects over the shared shadow socket. The tests follow the status line and its
 * colour, read the bytes sent to the charger from the socket's output sink, feed battery changes,
 * and cycle the activity with Bluetooth off to reach its dialogs.
 */
package com.obvirel.service;

import static com.obvirel.TestSupport.idle;
import static com.obvirel.TestSupport.sendBattery;
import static com.obvirel.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obvirel.R;
import com.obvirel.activity.DeviceListAct;
import com.obvirel.activity.TimeLineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

    /**
     * Paired first, so it sits at position 0 of the device list.
     */
    private static final String CHARGER = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<TimeLineActivity> timeLine;
    private TimeLineActivity activity;
    private ServiceController<LocalService> service;

    @Before
    public void setUp() {
        // Bluetooth starts on, so only the tests that switch it off see the turn-on prompt.
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(device(CHARGER, "Charger"));
        paired.add(device(OTHER, "Lamp"));
        shadowOf(adapter).setBondedDevices(paired);
        // Level 95 lies between the default limits 93 and 99, so a new service has nothing to send
        // at first.
        sendBattery(95, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_GOOD);
        timeLine = Robolectric.buildActivity(TimeLineActivity.class).setup();
        activity = timeLine.get();
    }

    @After
    public void tearDown() {
        // Only tests that created the service destroy it, which stops its link and web server.
        if (service != null) {
            service.destroy();
        }
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    // Robolectric hands every device the same socket.
    private static BluetoothSocket socket() throws IOException {
        // Any device here yields that same socket, so the test reaches the one the service
        // connected.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CHARGER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.bluetoothConnectedTv)).getText().toString();
    }

    private int statusColor() {
        // The resource the status background was made from: green when connected, red on a
        // failure.
        return shadowOf(activity.findViewById(R.id.bluetoothConnectedTv).getBackground()).getCreatedFromResId();
    }

    // Picks the device at this position in the list, as the drawer's item and Android hand it.
    private void pick(int position) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_add_bt, 0);
        // The intent the activity launched for a result, reused to build the list and to answer
        // it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        DeviceListAct list = Robolectric.buildActivity(DeviceListAct.class, request).setup().get();
        ListView devices = list.getListView();
        assertEquals(2, devices.getCount());
        assertEquals("Charger\n" + CHARGER, devices.getItemAtPosition(0));
        // A negative position leaves with back, which sets no result.
        if (position < 0) {
            list.onBackPressed();
        } else {
            shadowOf(devices).performItemClick(position);
        }
        assertTrue(list.isFinishing());
        // Hands the list's result back to the activity, as Android does when the list closes.
        shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    private void createService() {
        // create runs onCreate, which connects to the stored device and starts the web server.
        service = Robolectric.buildService(LocalService.class).create();
    }

    private void connectCharger() throws InterruptedException {
        pick(0);
        createService();
        waitUntil(() -> status().equals("Connected to Charger"));
    }

    /**
     * Reads only what is buffered now, so an empty string means nothing was sent since the last
     * read.
     */
    private static String sent(PipedInputStream sink) throws IOException {
        byte[] data = new byte[sink.available()];
        sink.read(data);
        return new String(data, "US-ASCII");
    }

    @Test
    public void pickStartsServiceThatConnects() throws Exception {
        pick(0);
        Intent started = shadowOf(activity).getNextStartedService();
        // A pick also starts the service. Robolectric only records the start, so the test creates
        // the service itself.
        assertEquals(LocalService.class.getName(), started.getComponent().getClassName());
        createService();
        waitUntil(() -> status().equals("Connected to Charger"));
        assertEquals(R.color.Green, statusColor());
    }

    @Test
    public void pickWhileServiceRunsReconnects() throws Exception {
        createService();
        // With the service running, picking the other device must move the link to it.
        pick(1);
        waitUntil(() -> status().equals("Connected to Lamp"));
    }

    @Test
    public void backFromListChangesNothing() {
        String before = status();
        pick(-1);
        // Back from the list starts no service and leaves the status as it was.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(before, status());
    }

    @Test
    public void batteryLevelsSwitchCharger() throws Exception {
        connectCharger();
        PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
        // 99 reaches max 99, so the charger is switched off with 0.
        sendBattery(99, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("0", sent(sink));
        sendBattery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_GOOD);
        // 100 asks for off again, which was already sent, and 95 lies between the limits, so
        // nothing goes out.
        sendBattery(95, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("", sent(sink));
        sendBattery(93, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        // 93 reaches min 93 and switches the charger on with 1. 90 then asks for on again and
        // sends nothing.
        assertEquals("1", sent(sink));
        sendBattery(90, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("", sent(sink));
    }

    @Test
    public void failedConnectionShowsRed() throws Exception {
        // Robolectric's socket fails to connect once it is closed.
        shadowOf(socket()).setConnectException(new IOException("refused"));
        socket().close();
        pick(0);
        createService();
        // The could-not-connect broadcast reaches the status line.
        waitUntil(() -> status().startsWith("Unable to connect"));
        assertEquals(R.color.Red, statusColor());
    }

    @Test
    public void droppedConnectionShowsRed() throws Exception {
        connectCharger();
        // Closing the feeder ends the socket's input, so the link's read loop stops and it reports
        // the drop.
        shadowOf(socket()).getInputStreamFeeder().close();
        waitUntil(() -> status().endsWith("was lost"));
        assertEquals(R.color.Red, statusColor());
    }

    @Test
    public void batteryHealthShowsSystemStatus() {
        createService();
        TextView system = activity.findViewById(R.id.system_status);
        // Overheat is not good health, so the service reports the system as unhealthy.
        sendBattery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        assertEquals("System Unhealthy", system.getText().toString());
        sendBattery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("System Healthy", system.getText().toString());
    }

    private AlertDialog resumeWithBluetoothOff() {
        pick(0);
        shadowOf(adapter).setEnabled(false);
        // Running back through resume makes the activity check Bluetooth again, now that it is
        // off.
        timeLine.pause().stop().restart().start().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_dialog_turn_on_bt), shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    /**
     * Checks that the no-Bluetooth dialog follows and that its positive button ends the activity.
     */
    private void finishDialogEnds() {
        AlertDialog noBluetooth = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_dialog_no_bt), shadowOf(noBluetooth).getMessage().toString());
        noBluetooth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffYesRequestsEnable() {
        resumeWithBluetoothOff().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing the system's enable request leads to that dialog.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        finishDialogEnds();
    }

    @Test
    public void bluetoothOffNoFinishes() {
        // No does not leave at once; it leads to the same closing dialog.
        resumeWithBluetoothOff().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        finishDialogEnds();
    }
}
