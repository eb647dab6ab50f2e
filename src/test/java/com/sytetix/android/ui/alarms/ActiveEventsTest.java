package com.sytetix.android.ui.alarms;

import android.app.Activity;
import android.content.*;
import android.view.View;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.stub.server.StubServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An alarm from the stub server's console, answered on the active events screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class ActiveEventsTest {

    private StubbedApp stubbed;

    @After
    public void stop() {
        stubbed.stop();
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void theChosenReplyReachesTheServerAfterTheReadReceipt() throws Exception {
        stubbed = new StubbedApp();
        stubbed.logIn("alice", "alice1");
        AbstractSytetixApplication app = stubbed.app;
        StubServer server = stubbed.server;
        Activity home = Robolectric.buildActivity(TestSytetixApplication.Home.class).setup().get();

        server.command("alarm alice HIGH Accept,Decline Bed 12 fall detected");
        Intent next = StubbedApp.nextStartedIntent(home);
        assertEquals(SytetixOneActiveEventsActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SytetixOneActiveEventsActivity.class, next).setup().get();
        View list = screen.findViewById(R.id.active_events_list);
        assertNotNull(withText(list, "Bed 12 fall detected"));
        assertNotNull(withText(list, app.getString(R.string.alarm_priority_high)));

        withText(list, "Decline").performClick();
        assertTrue("no alarm waits any more", screen.isFinishing());
        StubbedApp.await(() -> server.command("alarms alice").endsWith("HIGH READ reply=Decline: Bed 12 fall detected"));
    }
}
