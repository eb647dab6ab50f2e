/*
 * Raises alarms for Alice from the stub server's console and answers them on the active events
 * screen. The first test checks the posted notification, then the reply the server recorded, then
 * the answered state in the Alarms tab. The second removes the alarm on the server before Alice
 * answers, so the server refuses the read receipt; it then counts the receipts the app sent again,
 * and the replies, in printed().
 */
package com.sytetix.android.ui.alarms;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sytetix.android.R;
import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsActivity;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsNotificationManager;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alarms from the stub server's console, answered on the active events screen. */
@RunWith(RobolectricTestRunner.class)
public class ActiveEventsTest extends LoggedInDevice {

    @Test
    public void theAlarmIsNotifiedAnsweredOnItsScreenAndListedInTheAlarmsTab() throws Exception {
        Application app = device.app;
        // The command gives the user, the priority, the comma-separated response options and the
        // alarm text; the two options become the notification's two actions.
        stubbed.server.command("alarm alice HIGH Accept,Decline Bed 12 fall detected");
        device.until(SytetixOneActiveEventsActivity.class);
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Bed 12 fall detected", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notifications.get(0).actions.length);
        device.find("Bed 12 fall detected");
        device.find(app.getString(R.string.alarm_priority_high));

        device.tap("Decline");
        device.until(SytetixNavigationActivity.class);
        // StubbedApp.await polls the server's alarm list until Alice's entry ends in the READ
        // state carrying her Decline reply.
        StubbedApp.await(() -> stubbed.server.command("alarms alice").endsWith("HIGH READ reply=Decline: Bed 12 fall detected"));
        device.tap("tab_alarm");
        device.settle(0.3);
        device.find(app.getString(R.string.alarm_state_answered) + ": Bed 12 fall detected");
    }

    @Test
    public void aReadReceiptTheServerRefusesIsSentAgainUpToItsLimitUnseenAndTheReplyNeverGoes() throws Exception {
        stubbed.server.command("alarm alice HIGH Accept,Decline Bed 12 fall detected");
        device.until(SytetixOneActiveEventsActivity.class);
        // Removing the alarm on the server before answering is what makes the server refuse the
        // app's read receipt.
        stubbed.server.command("remove alarm A1");
        device.tap("Accept");
        device.until(() -> received("wctp_status") == SytetixOneActiveEventsNotificationManager.MAX_RETRY_COUNT);
        device.settle(1);
        // After another second of settling, the count must still equal MAX_RETRY_COUNT, so no
        // receipt was sent beyond the limit, and no wctp_reply was ever sent.
        assertEquals(SytetixOneActiveEventsNotificationManager.MAX_RETRY_COUNT, received("wctp_status"));
        assertEquals(0, received("wctp_reply"));
        // the refusals of what the app sent on its own go to the log only
        assertFalse(device.shows(device.app.getString(R.string.error_10404)));
    }

    /** How many messages of the type the stub server received. */
    private int received(String type) {
        // Splitting with limit -1 keeps trailing empty pieces, so n matching messages always give
        // n+1 pieces; for example, two wctp_status lines give three pieces and a count of 2. The
        // "<-" arrow and the type must be on the same line.
        return printed().split("<- \\{[^\\n]*\"type\":\"" + type + "\"", -1).length - 1;
    }
}
