package com.sytetix.android.ui.alarms;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sytetix.android.R;
import com.sytetix.android.Device;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsActivity;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.stub.server.StubServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An alarm from the stub server's console, answered on the active events screen. */
@RunWith(RobolectricTestRunner.class)
public class ActiveEventsTest {

    private StubbedApp stubbed;

    @After
    public void stop() {
        stubbed.stop();
    }

    @Test
    public void theAlarmIsNotifiedAnsweredOnItsScreenAndListedInTheAlarmsTab() throws Exception {
        stubbed = new StubbedApp();
        StubServer server = stubbed.server;
        Device device = stubbed.device;
        Application app = device.app;
        stubbed.launchLoggedIn("alice");

        server.command("alarm alice HIGH Accept,Decline Bed 12 fall detected");
        device.until(SytetixOneActiveEventsActivity.class);
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Bed 12 fall detected", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notifications.get(0).actions.length);
        device.find("Bed 12 fall detected");
        device.find(app.getString(R.string.alarm_priority_high));

        device.tap("Decline");
        device.until(SytetixNavigationActivity.class);
        StubbedApp.await(() -> server.command("alarms alice").endsWith("HIGH READ reply=Decline: Bed 12 fall detected"));
        device.tap("tab_alarm");
        device.settle(0.3);
        device.find(app.getString(R.string.alarm_state_answered) + ": Bed 12 fall detected");
    }
}
