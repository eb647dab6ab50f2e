package com.sytetix.android.ui.alarms;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsActivity;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsNotificationManager;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;
import java.util.*;

import static com.sytetix.android.one.alarms.SytetixOneActiveEventsNotificationManager.MAX_RETRY_COUNT;
import static org.junit.Assert.assertEquals;

/** Read receipts and replies the server refuses are sent again, each kind up to its own limit. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRetryTest {

    private final List<String> sent = new ArrayList<String>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SytetixOneActiveEventsNotificationManager manager = new SytetixOneActiveEventsNotificationManager();

    @Before
    public void loggedIn() throws Exception {
        Field proxy = AbstractSytetixApplication.class.getDeclaredField("proxy");
        proxy.setAccessible(true);
        proxy.set(null, new SytetixServiceProxy(app, new Handler()) {
            public void sendWctpStatus(WctpStatus status) { sent.add("read receipt " + status.getMessageId()); }
            public void sendWctpReply(WctpReply reply) { sent.add("reply " + reply.getMessageId()); }
        });
        AlarmStorage.getInstance().clear();
        AbstractSytetixApplication.getInstance().loggedIn(new LoginResponse(true, new User(new DirectoryObjectId("user", "u1")), "t"));
        // the app's screen in front, which a choice needs to be sent
        Robolectric.buildActivity(SytetixOneActiveEventsActivity.class).setup();
    }

    private void receive(int code, Object obj) {
        manager.processIncomingMessage(app, Message.obtain(null, code, obj));
    }

    /** The alarm arrives and the user picks its only choice. */
    private void choose(String id) {
        WctpRequest request = new WctpRequest(id, "HIGH", "text", Collections.singletonList("OK"), new Date());
        request.setMsgKey("key-" + id);
        receive(300, request);
        manager.onUserAlarmChoice(app, AlarmStorage.getInstance().getAlarm(id), 0);
    }

    private void readReceiptAcked(String id) {
        Ack ack = new Ack();
        ack.setMsgKey("key-" + id);
        receive(301, ack);
    }

    private void refused(VapMessage request) {
        ErrorReport report = new ErrorReport(10404, "No such alarm", true);
        report.setExtraInfo(request);
        receive(100, report);
    }

    @Test
    public void aRefusedReadReceiptIsRetriedUpToItsOwnLimitAndTheReplyNeverGoes() {
        // another alarm's reply is on its way, so any resend of the queue would show
        choose("b");
        readReceiptAcked("b");
        choose("a");
        int sentBefore = 0;
        for (int i = 0; i < 3 * MAX_RETRY_COUNT && manager.isAlarmBeingHandled("a"); i++) {
            sentBefore = sent.size();
            refused(new WctpStatus("a", WctpStatus.Status.READ));
        }
        assertEquals(MAX_RETRY_COUNT, Collections.frequency(sent, "read receipt a"));
        assertEquals(0, Collections.frequency(sent, "reply a"));
        assertEquals("the refusal at the limit sends nothing more", sentBefore, sent.size());
    }

    @Test
    public void aRefusedReplyIsRetriedUpToItsLimit() {
        choose("c");
        readReceiptAcked("c");
        for (int i = 0; i < 3 * MAX_RETRY_COUNT && manager.isAlarmBeingHandled("c"); i++) {
            refused(new WctpReply("c", "OK"));
        }
        assertEquals("read receipt c", sent.get(0));
        assertEquals(MAX_RETRY_COUNT, Collections.frequency(sent, "reply c"));
    }
}
