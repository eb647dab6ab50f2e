package com.sytetix.android.lib.voice;

import com.sytetix.sip.SIPCallId;

import org.junit.Test;

import static org.junit.Assert.*;

public class MediaStatusStateMachineTest {

    private final RecordingListener listener = new RecordingListener();
    private final MediaStatusStateMachine media = new MediaStatusStateMachine(new SIPCallId("c1", "u1"), listener);

    @Test
    public void holdAndResumeGoThroughTheirRequests() {
        assertFalse("no hold before the call is up", media.requestingHold());
        media.mediaEstablished();
        assertEquals("active true", listener.take());
        assertFalse(media.requestingResume());

        assertTrue(media.requestingHold());
        assertFalse(media.requestingHold());
        assertTrue(media.isRequestingHold());
        media.holdReceived();
        assertTrue(media.isOnHold());
        assertEquals("requestHold held", listener.take());

        assertTrue(media.requestingResume());
        media.holdReceived();
        assertTrue(media.isRequestingResume());
        media.mediaResumed();
        assertTrue(media.isMediaActive());
        assertEquals("requestResume active false", listener.take());
    }

    @Test
    public void aFailedRequestReturnsToWhereItStarted() {
        media.mediaEstablished();
        media.requestingHold();
        listener.take();
        media.error();
        assertTrue(media.isMediaActive());
        assertEquals("active false", listener.take());

        media.requestingHold();
        media.holdReceived();
        media.requestingResume();
        listener.take();
        media.error();
        assertTrue(media.isOnHold());
        assertEquals("held", listener.take());
    }
}
