/*
 * Routes call audio over Bluetooth SCO through the platform AudioManager, with a counter so SCO
 * stays on until every start has been matched by a stop. reconnectAudio asks the adapter for a
 * headset profile proxy; when that service connects, a background thread polls until the headset
 * reports connected and then calls startBluetoothSco. One shared instance is handed out by
 * getInstance, and the count, adapter and waiting thread are kept on it.
 */
package com.sytetix.android.one.voice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import java.util.logging.Logger;

public class BluetoothController {

    private AudioManager audioManager;
    BluetoothHeadset bluetoothHeadset;

    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private static BluetoothController instance;
    private static Logger log = Logger.getLogger(BluetoothController.class.getName());
    /**
     * Starts not yet matched by stops; isBluetoothScoStarted reads this count, not the actual
     * audio state.
     */
    private int startCount = 0;
    /** The one thread waiting for a headset; a new wait interrupts it, which ends it. */
    private Thread headsetThread;

    private BluetoothController(Context context) {
        // getDefaultAdapter returns null on devices without Bluetooth, which
        // isBluetoothHeadsetConnected checks for.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The context given on later calls is ignored; the first caller's context is kept for the
     * instance's lifetime.
     */
    public static BluetoothController getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothController(context);
        }
        return instance;
    }

    /**
     * The count rises even when no headset is connected, so a later stop still balances it. Extra
     * stops that drove it negative are discarded: stop, stop, start gives -2, reset to 0, then 1.
     */
    public synchronized void startBluetoothSco() {
        if (startCount < 0)  {
            startCount = 0;
        }
        startCount++;
        if (isBluetoothHeadsetConnected()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    /**
     * SCO is turned off only once the count reaches zero or below; two starts and one stop leave
     * the count at 1 and audio on SCO.
     */
    public synchronized void stopBluetoothSco() {
        startCount--;
        if (startCount <= 0) {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.stopBluetoothSco();
        }
    }

    public boolean isBluetoothScoStarted() {
        return startCount > 0;
    }

    /**
     * Flips routing without changing the start count.
     */
    public void toggleBluetooth() {
        audioManager.setBluetoothScoOn(!audioManager.isBluetoothScoOn());
    }

    public boolean isBluetoothScoOn() {
        return audioManager.isBluetoothScoOn();
    }

    /**
     * Reports whether the device supports SCO outside a phone call.
     */
    public boolean isBluetoothScoAvailable() {
        return audioManager.isBluetoothScoAvailableOffCall();
    }

    public boolean isBluetoothHeadsetConnected() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    public void reconnectAudio() {
        // The proxy arrives asynchronously in mProfileListener; this call assumes a non-null
        // adapter.
        bluetoothAdapter.getProfileProxy(this.context, mProfileListener, BluetoothHeadset.HEADSET);
    }

    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothHeadset.HEADSET) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
                // wait until the headset is connected, then route audio over SCO
                if (headsetThread != null) {
                    headsetThread.interrupt();
                }
                headsetThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 100 ms with no time limit; the thread ends once the headset
                        // profile reports connected, or when a newer wait interrupts it.
                        while (!isBluetoothHeadsetConnected()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        startBluetoothSco();
                    }
                });
                headsetThread.start();
                // The proxy is closed right after the thread starts; the thread polls through the
                // adapter, not the proxy.
                bluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, bluetoothHeadset);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothHeadset.HEADSET) {
                bluetoothHeadset = null;
            }
        }
    };

}
