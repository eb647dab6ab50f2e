package com.sytetix.android.ui.voice.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

import com.sytetix.android.R;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.protocol.vap.message.CallNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Announces the incoming call: the ringtone (as the do-not-disturb rules allow), the vibration
 * unless the ringer is silent, and the notification that leads back to the call screen, until the
 * call is answered, declined or given up. Its listeners, the call screens, hear when that is.
 */
public class IncomingCallNotificationService {

    private static Logger log = Logger.getLogger(IncomingCallNotificationService.class.getName());

    private static final String INCOMING_CALLS_CHANNEL_ID = "incoming_calls";
    private static final String RINGTONE_FILE = "ringtone.wav";
    /** Ring one second, pause one second, again. */
    private static final long[] VIBRATION_PATTERN = {0, 1000, 1000};

    private final AbstractSytetixApplication app;
    private final List<IncomingCallNotificationServiceListener> listeners =
            new CopyOnWriteArrayList<IncomingCallNotificationServiceListener>();
    private VoiceInfoManager voiceInfo;
    private String playingUuid;

    public IncomingCallNotificationService(AbstractSytetixApplication app) {
        this.app = app;
        this.voiceInfo = app.getVoiceInfo();
    }

    public void registerListener(IncomingCallNotificationServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IncomingCallNotificationServiceListener listener) {
        listeners.remove(listener);
    }

    /** The voice state was replaced (after a logout): the one to clear from now on. */
    public void resetVoiceInfo() {
        voiceInfo = app.getVoiceInfo();
    }

    /** Rings, vibrates and posts the notification for the call. */
    public void startPlaying(CallNotification callNotification) {
        playingUuid = callNotification.getCallerUuid();
        log.info("Announcing incoming call " + playingUuid);
        String ringtone = getRingtoneFile();
        if (ringtone != null) {
            app.getDndManager().playAllowedIncomingCallSound(ringtone);
        }
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            getVibrator().vibrate(VIBRATION_PATTERN, 0);
        }
        postNotification(callNotification);
    }

    /**
     * The call is no longer announced: ringing, vibration and notification stop and the listeners
     * are told. A missed call (its caller gave up) brings the call history up to date, which
     * counts it.
     */
    public void stopPlaying(boolean missed) {
        String uuid = playingUuid;
        playingUuid = null;
        stopRingingAndVibration();
        SytetixNotification.cancelIncomingCallsNotifications(app);
        voiceInfo.setCurrentCallNotif(null);
        if (missed) {
            app.getServiceProxy().voiceRequestCallHistory(30, true);
        }
        if (uuid != null) {
            for (IncomingCallNotificationServiceListener listener : listeners) {
                listener.onIncomingCallNotificationStopped(uuid);
            }
        }
    }

    /** Silences the call (a volume key): it is still announced. */
    public void stopRingingAndVibration() {
        app.getSytetixAudioManager().stopVoiceAudioChannel();
        getVibrator().cancel();
    }

    private Vibrator getVibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void postNotification(CallNotification callNotification) {
        Intent intent = new Intent(app, app.getActiveVoiceActivityClass());
        intent.putExtra(AbstractSytetixActivity.EXTRA_SERIALIZABLE_DATA, callNotification);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(app, SytetixNotification.INCOMING_CALL_NOTIFICATION_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channel is silent: the ringtone plays as the do-not-disturb rules allow
            NotificationChannel channel = new NotificationChannel(INCOMING_CALLS_CHANNEL_ID,
                    app.getString(R.string.notification_channel_incoming_calls), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(app, INCOMING_CALLS_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(app);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(app.getString(R.string.notification_incoming_call))
                .setContentText(callNotification.getCallerName())
                .setContentIntent(contentIntent)
                .setFullScreenIntent(contentIntent, true)
                .setOngoing(true);
        manager.notify(SytetixNotification.INCOMING_CALL_NOTIFICATION_ID, builder.build());
    }

    /** The ringtone as a file, which the audio manager plays; copied from the app once. */
    private String getRingtoneFile() {
        File file = new File(app.getFilesDir(), RINGTONE_FILE);
        if (!file.exists()) {
            try (InputStream in = app.getResources().openRawResource(R.raw.ringtone);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                log.warning("Cannot write the ringtone: " + e);
                return null;
            }
        }
        return file.getAbsolutePath();
    }
}
