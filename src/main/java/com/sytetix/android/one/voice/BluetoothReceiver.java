/*
 * Receives Bluetooth and SCO audio broadcasts and forwards device connect and disconnect events to
 * listeners held in a list shared by all receiver instances. Adapter state changes and SCO audio
 * updates are only logged.
 */
package com.sytetix.android.one.voice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class BluetoothReceiver extends BroadcastReceiver {
    private static Logger log = Logger.getLogger(BluetoothReceiver.class.getName());

    public interface BluetoothNotification {
        void onDeviceDisconnected();
        void onDeviceConnected();
    }

    /**
     * Static, so a listener added once is notified by every receiver instance until
     * removeListener; a listener added twice is notified twice.
     */
    private static List<BluetoothNotification> listeners = new ArrayList<>();

    public BluetoothReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Bundle extras = intent.getExtras();
        // Broadcasts without extras are dropped entirely, including connect and disconnect events.
        if (extras == null) {
            return;
        }

        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                log.info("BluetoothReceiver ACTION_ACL_CONNECTED");
                notifyDeviceConnected();
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                log.info("BluetoothReceiver ACTION_ACL_DISCONNECTED");
                notifyDeviceDisconnected();
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                log.info("BluetoothReceiver ACTION_STATE_CHANGED");
                break;
            case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                log.info("BluetoothReceiver ACTION_SCO_AUDIO_STATE_UPDATED");
                break;
            default:
                break;
        }
    }

    public static void addListener(BluetoothNotification listener) {
        listeners.add(listener);
    }

    public static void removeListener(BluetoothNotification listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run on the thread that delivered the broadcast, in the order they were added.
     */
    private void notifyDeviceConnected() {
        for (BluetoothNotification listener : listeners) {
            listener.onDeviceConnected();
        }
    }

    private void notifyDeviceDisconnected() {
        for (BluetoothNotification listener : listeners) {
            listener.onDeviceDisconnected();
        }
    }
}
