package com.sytetix.android.lib.voice;

import java.io.Serializable;

/**
 * The Wi-Fi access point a call runs over, as the call quality figures name it.
 */
public class SytetixWifiInfo implements Serializable {

    private final String ssid;
    private final String bssid;
    private final int rssi;

    public SytetixWifiInfo(String ssid, String bssid, int rssi) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    /** In dBm. */
    public int getRssi() {
        return rssi;
    }
}
