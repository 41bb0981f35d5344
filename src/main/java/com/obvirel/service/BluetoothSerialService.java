package com.obvirel.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

// The serial link to the charger: an RFCOMM socket of the serial-port profile, connected off the
// main thread. Its state reaches TimeLineActivity as the "obvirel_One" (could not connect),
// "obvirel_Two" (link dropped) and "obvirel_Three" (connected) broadcasts.
public class BluetoothSerialService {

    private static final String TAG = "BluetoothSerialService";
    /**
     * The standard serial-port profile id; connect fails unless the charger offers this record.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private Link link;

    public BluetoothSerialService(Context context) {
        this.context = context;
    }

    // Replaces any earlier link with one to this device.
    public synchronized void connect(BluetoothDevice device) {
        // The old link is cancelled first, so its closing socket broadcasts no "lost" message over
        // the new link's state.
        stop();
        link = new Link(device);
        link.start();
    }

    public synchronized void stop() {
        if (link != null) {
            link.cancel();
            link = null;
        }
    }

    // Sends the text in ASCII; false when no link is open or the write fails.
    public synchronized boolean write(String data) {
        // With no link, data is never encoded and nothing is sent.
        return link != null && link.write(data.getBytes(StandardCharsets.US_ASCII));
    }

    private class Link extends Thread {
        private final BluetoothDevice device;
        /**
         * Set on the link thread but closed from the caller's thread by cancel, hence volatile.
         */
        private volatile BluetoothSocket socket;
        private volatile OutputStream out;
        private volatile boolean cancelled;

        Link(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                in = socket.getInputStream();
                // out is set only after connect succeeds, so writes before then return false.
                out = socket.getOutputStream();
            } catch (IOException e) {
                // socket may be null here if creating it threw; close copes with that.
                close();
                broadcast("obvirel_One", "message1", "Unable to connect to " + device.getName());
                return;
            }
            broadcast("obvirel_Three", "message3", device.getName());
            byte[] buffer = new byte[256];
            try {
                // Nothing that the charger sends is used: reading only tells when the link drops.
                while (in.read(buffer) != -1) {
                }
            } catch (IOException ignored) {
            }
            // Cleared before closing, so later writes return false instead of using a dead stream.
            out = null;
            close();
            broadcast("obvirel_Two", "message2", "Connection to " + device.getName() + " was lost");
        }

        boolean write(byte[] data) {
            // Copied once because the link thread may clear out between the check and the write.
            OutputStream stream = out;
            if (stream == null) {
                return false;
            }
            try {
                stream.write(data);
                stream.flush();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Write to the charger failed", e);
                return false;
            }
        }

        void cancel() {
            // Set before close, so the run thread, woken by the close, sees it and stays silent.
            cancelled = true;
            close();
        }

        private void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not close the socket", e);
            }
        }

        // A link that was stopped on purpose reports nothing more.
        private void broadcast(String action, String extra, String message) {
            if (!cancelled) {
                context.sendBroadcast(new Intent(action).putExtra(extra, message));
            }
        }
    }
}
