package com.sytetix.android.ui.util

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

import com.sytetix.android.lib.storage.preference.PreferenceStorage
import com.sytetix.android.ui.app.AbstractSytetixApplication

import java.io.File
import java.util.EnumMap
import java.util.logging.Logger

/**
 * Plays the app's short sounds through android.media. Each channel (message, alarm, voice,
 * disconnect, info) plays one sound at a time on an audio stream; a new sound on a channel stops
 * the one before. A sound played with a volume other than [NO_VOLUME_MODIFIER] sets its stream to
 * that part of the stream's maximum while it plays, so that it is heard through Do Not Disturb at
 * the admin's volume; the stream gets its own volume back when the sound ends.
 */
class SytetixAudioManager(private val context: Context) {

    private enum class Channel {
        MESSAGE, ALARM, VOICE, DISCONNECT, INFO
    }

    /** A sound that plays: its player, and the stream volume to restore, or -1. */
    private class Playing(val player: MediaPlayer, val stream: Int, val restoreVolume: Int)

    private val log = Logger.getLogger(SytetixAudioManager::class.java.name)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val playing = EnumMap<Channel, Playing>(Channel::class.java)

    /** Plays on the notification stream. */
    fun startMessageAudioChannel(soundUri: Uri) {
        play(Channel.MESSAGE, soundUri, AudioManager.STREAM_NOTIFICATION, NO_VOLUME_MODIFIER, 1)
    }

    fun startMessageAudioChannel(soundResource: Int) {
        startMessageAudioChannel(LocalResourceUtil.getResourceUri(context, soundResource))
    }

    /** Plays a message sound on the alarm stream at the given volume. */
    fun startMessageAudioChannelInAlarmStream(soundResource: Int, volume: Float) {
        play(Channel.MESSAGE, LocalResourceUtil.getResourceUri(context, soundResource), AudioManager.STREAM_ALARM, volume, 1)
    }

    /** Plays on the alarm stream at the volume the user set for it. */
    fun startAlarmAudioChannel(soundResource: Int) {
        startAlarmChannelInAlarmStream(soundResource, NO_VOLUME_MODIFIER)
    }

    /** Plays an alarm sound on the alarm stream at the given volume. */
    fun startAlarmChannelInAlarmStream(soundUri: Uri, volume: Float) {
        play(Channel.ALARM, soundUri, AudioManager.STREAM_ALARM, volume, 1)
    }

    fun startAlarmChannelInAlarmStream(soundResource: Int, volume: Float) {
        startAlarmChannelInAlarmStream(LocalResourceUtil.getResourceUri(context, soundResource), volume)
    }

    /** Plays an alarm sound on the ring stream, which follows the ringer's volume and mode. */
    fun startRingStreamAlarmChannel(soundUri: Uri) {
        play(Channel.ALARM, soundUri, AudioManager.STREAM_RING, NO_VOLUME_MODIFIER, 1)
    }

    fun startRingStreamAlarmChannel(soundResource: Int) {
        startRingStreamAlarmChannel(LocalResourceUtil.getResourceUri(context, soundResource))
    }

    /** Rings with the sound file of an incoming call on the ring stream until it is stopped. */
    fun startVoiceAudioChannel(soundFileName: String) {
        play(Channel.VOICE, Uri.fromFile(File(soundFileName)), AudioManager.STREAM_RING, NO_VOLUME_MODIFIER, RING_UNTIL_STOPPED)
    }

    /** Rings with the sound file of an incoming call on the alarm stream at the given volume until it is stopped. */
    fun startVoiceAudioChannelInAlarmStream(soundFileName: String, volume: Float) {
        play(Channel.VOICE, Uri.fromFile(File(soundFileName)), AudioManager.STREAM_ALARM, volume, RING_UNTIL_STOPPED)
    }

    /** Stops the ringing of an incoming call. */
    fun stopVoiceAudioChannel() {
        stop(Channel.VOICE)
    }

    /** Plays the disconnect sound [repeats] times on the alarm stream at the given volume. */
    fun startDisconnectAudioChannel(soundUri: Uri, repeats: Int, volume: Float) {
        play(Channel.DISCONNECT, soundUri, AudioManager.STREAM_ALARM, volume, repeats)
    }

    /** Plays the disconnect sound [repeats] times on the notification stream. */
    fun playDisconnectAudioFile(soundUri: Uri, repeats: Int) {
        play(Channel.DISCONNECT, soundUri, AudioManager.STREAM_NOTIFICATION, NO_VOLUME_MODIFIER, repeats)
    }

    /**
     * Plays an information tone on the voice call stream, at [volume] (0.0 to 1.0) of that stream's
     * volume, so that it sounds like a notification heard during a call.
     */
    fun startInfoAudioChannel(soundResource: Int, volume: Float) {
        val player = play(Channel.INFO, LocalResourceUtil.getResourceUri(context, soundResource),
                AudioManager.STREAM_VOICE_CALL, NO_VOLUME_MODIFIER, 1)
        player?.setVolume(volume, volume)
    }

    private fun play(channel: Channel, soundUri: Uri, stream: Int, volume: Float, repeats: Int): MediaPlayer? {
        stop(channel)
        val player = MediaPlayer()
        try {
            @Suppress("DEPRECATION")
            player.setAudioStreamType(stream)
            player.setDataSource(context, soundUri)
            player.prepare()
        } catch (e: Exception) {
            log.warning("Cannot play $soundUri: $e")
            player.release()
            return null
        }
        var restoreVolume = -1
        if (volume != NO_VOLUME_MODIFIER) {
            restoreVolume = audioManager.getStreamVolume(stream)
            val index = Math.round(volume * audioManager.getStreamMaxVolume(stream))
            audioManager.setStreamVolume(stream, index, 0)
        }
        val sound = Playing(player, stream, restoreVolume)
        var playsLeft = repeats
        player.setOnCompletionListener {
            playsLeft--
            if (playsLeft > 0) {
                player.start()
            } else if (playing[channel] === sound) {
                stop(channel)
            }
        }
        playing[channel] = sound
        player.start()
        return player
    }

    private fun stop(channel: Channel) {
        val sound = playing.remove(channel) ?: return
        sound.player.release()
        if (sound.restoreVolume >= 0) {
            audioManager.setStreamVolume(sound.stream, sound.restoreVolume, 0)
        }
    }

    companion object {
        /** A ringtone plays again and again until the call is no longer announced. */
        private const val RING_UNTIL_STOPPED = Int.MAX_VALUE

        /** The volume that leaves the stream's volume as the user set it. */
        const val NO_VOLUME_MODIFIER = PreferenceStorage.NO_VOLUME_MODIFIER

        /** True while the ringer is on: not silent and not vibrate only. */
        @JvmStatic
        val isRingingEnabled: Boolean
            get() {
                val audioManager = AbstractSytetixApplication.getInstance()
                        .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                return audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
            }

        /** [value] as a part of [highValue]: 50 of 100 is 0.5. */
        @JvmStatic
        fun scaleVolumeLinearly(value: Int, highValue: Int): Float {
            return value.toFloat() / highValue
        }
    }
}
