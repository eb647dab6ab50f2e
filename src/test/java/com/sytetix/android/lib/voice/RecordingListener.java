package com.sytetix.android.lib.voice;

import com.sytetix.sip.SIPCallId;

/** Writes down what the voice screens are told. */
class RecordingListener implements VoiceInfoManager.AudioModeListener {
    final StringBuilder told = new StringBuilder();

    public void voiceModeSet() { told.append("mode "); }
    public void onCallEstablished(String id) { told.append("established ").append(id).append(' '); }
    public void onCallFinished(String id) { told.append("finished ").append(id).append(' '); }
    public void onMediaActive(SIPCallId id, boolean first) { told.append("active ").append(first).append(' '); }
    public void requestingHold(SIPCallId id) { told.append("requestHold "); }
    public void onHold(SIPCallId id) { told.append("held "); }
    public void requestingResume(SIPCallId id) { told.append("requestResume "); }
    public void outgoingCallTimedOut(SIPCallId id) { told.append("timedOut "); }

    String take() {
        String s = told.toString().trim();
        told.setLength(0);
        return s;
    }
}
