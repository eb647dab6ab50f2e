package com.sytetix.android.one.voice.sounds;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Handles playing the different call rescue sounds on the device.
 */
public class SoundManager implements MediaPlayer.OnPreparedListener {

    private static Logger log = Logger.getLogger(SoundManager.class.getName());

    /** Media player for playing the call rescue sound */
    private MediaPlayer callRescueMediaPlayer;

    /** Context required to create a sound file descriptor */
    private Context context;

    /**
     * The sound manager on creation will instantiate a media player object and register the
     * on prepared listener. The media player is given the stream type of call as it will be
     * played when calls are in progress.
     */
    public SoundManager(Context context) {
        this.context = context;

        callRescueMediaPlayer = new MediaPlayer();
        // The stream type has to be in place before the player is prepared.
        callRescueMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        callRescueMediaPlayer.setOnPreparedListener(this);
    }

    /**
     * After release the player can't be used again, so play and stopPlaying must not be called
     * afterwards.
     */
    public void release() {
        callRescueMediaPlayer.release();
    }

    /**
     * Stops a playing call rescue sound.
     */
    public void stopPlaying() {
        // stop is only called while a sound is playing; an idle player is left as it is.
        if (callRescueMediaPlayer.isPlaying()) {
            callRescueMediaPlayer.stop();
        }
    }

    /**
     * Once the sound file source has been given to the media player and it has pre-buffered the sound, the
     * sound will start playing.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // This listener is registered on callRescueMediaPlayer, so starting it starts the sound
        // that was just prepared.
        callRescueMediaPlayer.start();
    }

    /**
     * Plays the given sound and registers the listener to detect when the sound completes playing.
     *
     * @param resourceId            the given sound resource id from the raw folder.
     * @param completionListener    completion listener to detect when the sound completes.
     */
    public void play(int resourceId, MediaPlayer.OnCompletionListener completionListener) {
        // A sound that is already playing is cut off before the new one starts.
        if (callRescueMediaPlayer.isPlaying()) {
            callRescueMediaPlayer.stop();
        }

        // reset returns the player to its idle state so a new data source can be set, whatever
        // state the last sound left it in.
        callRescueMediaPlayer.reset();

        AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(resourceId);
        // If the raw resource can't be opened as a descriptor, nothing plays and the listener is
        // not registered.
        if (assetFileDescriptor == null) {
            log.warning("Could not create sound file descriptor");
            return;
        }

        try {
            this.callRescueMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            // the player keeps its own copy of the descriptor
            assetFileDescriptor.close();
        } catch (IOException e) {
            log.severe("Media player set data source exception " + e.getMessage());
        }

        // With a null listener no new completion listener is set.
        if (completionListener != null) {
            this.callRescueMediaPlayer.setOnCompletionListener(completionListener);
        }

        // This returns at once; playback begins in onPrepared once buffering finishes.
        this.callRescueMediaPlayer.prepareAsync();
    }

    /**
     * Completion listener for detecting when the given sound has finished playing.
     */
    public interface CompletionListener {
        void onSoundCompleted();
    }
}
