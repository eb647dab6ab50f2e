/*
 * Plays local keypad feedback for DTMF keys. Each DTMF enum value is mapped to the matching
 * ToneGenerator constant and played for 100 ms. Every call goes through one static ToneGenerator
 * on the music stream at maximum volume.
 */
package com.sytetix.android.one.voice.sounds;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.sytetix.sip.DTMF;

/**
 * Plays local DTMF tones for dial pad keys.
 */
public class DTMFTonePlayer {

    /**
     * Passed to startTone as its duration in milliseconds.
     */
    private static final int TONE_DURATION = 100;

    /**
     * Created once when the class loads and shared by every caller of both static methods.
     */
    private static final ToneGenerator mToneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    /**
     * Plays any ToneGenerator tone constant for the fixed duration, which lets callers bypass the
     * DTMF mapping.
     */
    public static void playTone(int toneNumber) {
        mToneGen.startTone(toneNumber, TONE_DURATION);
    }
    /**
     * Plays the local tone for a specific dial pad key
     *
     */
    public static void playDTMFTone(DTMF dtmf) {

        // Any enum value without a case here falls to default and plays nothing.
        switch (dtmf) {
            case TONE_0:
                playTone(ToneGenerator.TONE_DTMF_0);
                break;
            case TONE_1:
                playTone(ToneGenerator.TONE_DTMF_1);
                break;
            case TONE_2:
                playTone(ToneGenerator.TONE_DTMF_2);
                break;
            case TONE_3:
                playTone(ToneGenerator.TONE_DTMF_3);
                break;
            case TONE_4:
                playTone(ToneGenerator.TONE_DTMF_4);
                break;
            case TONE_5:
                playTone(ToneGenerator.TONE_DTMF_5);
                break;
            case TONE_6:
                playTone(ToneGenerator.TONE_DTMF_6);
                break;
            case TONE_7:
                playTone(ToneGenerator.TONE_DTMF_7);
                break;
            case TONE_8:
                playTone(ToneGenerator.TONE_DTMF_8);
                break;
            case TONE_9:
                playTone(ToneGenerator.TONE_DTMF_9);
                break;
            // TONE_S and TONE_P map to ToneGenerator's star and pound key tones.
            case TONE_S:
                playTone(ToneGenerator.TONE_DTMF_S);
                break;
            case TONE_P:
                playTone(ToneGenerator.TONE_DTMF_P);
                break;
            case TONE_A:
                playTone(ToneGenerator.TONE_DTMF_A);
                break;
            case TONE_B:
                playTone(ToneGenerator.TONE_DTMF_B);
                break;
            case TONE_C:
                playTone(ToneGenerator.TONE_DTMF_C);
                break;
            case TONE_D:
                playTone(ToneGenerator.TONE_DTMF_D);
                break;
            default:
                break;
        }
    }
}
