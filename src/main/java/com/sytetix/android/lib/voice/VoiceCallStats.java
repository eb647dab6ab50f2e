package com.sytetix.android.lib.voice;

import com.sytetix.sip.stats.AudioStats;
import com.sytetix.sip.stats.JitterBuffer;

import java.io.Serializable;

/**
 * The quality figures of one call: what the SIP stack measures (the peer, encryption, audio and
 * jitter buffer) and what the app adds before showing or logging them (the call's uuid, its
 * duration, when its media became active and the Wi-Fi in use). Logged as JSON, hence the field
 * names.
 */
public class VoiceCallStats implements Serializable {

    private String uuid;
    private final String peer;
    private long duration;
    private String media_active_time;
    private final boolean encrypted;
    private SytetixWifiInfo wifi;
    private final AudioStats audio;
    private final JitterBuffer jitter_buffer;

    public VoiceCallStats(String peer, boolean encrypted, AudioStats audio, JitterBuffer jitterBuffer) {
        this.peer = peer;
        this.encrypted = encrypted;
        this.audio = audio;
        this.jitter_buffer = jitterBuffer;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPeer() {
        return peer;
    }

    /** In milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMediaActiveTime() {
        return media_active_time;
    }

    public void setMediaActiveTime(String mediaActiveTime) {
        this.media_active_time = mediaActiveTime;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public SytetixWifiInfo getWifi() {
        return wifi;
    }

    public void setWifi(SytetixWifiInfo wifi) {
        this.wifi = wifi;
    }

    public AudioStats getAudio() {
        return audio;
    }

    public JitterBuffer getJitter_buffer() {
        return jitter_buffer;
    }
}
