package com.sytetix.android.one.voice.history;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.one.navigation.SytetixOneCallHistoryActivity;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.vap.message.CallHistoryResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alice's call history: its pages, deleting one party's calls or all, a party's calls by day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class CallHistoryTest {

    /** The history screen; it stores each page of history, as the app does. */
    public static class History extends SytetixOneCallHistoryActivity {
        int pages;

        @Override
        public void handleVapMessage(int messageId, Object messageObj) {
            if (messageId == 405) {
                CallStorage.getInstance().processCallHistoryResponse((CallHistoryResponse) messageObj);
                pages++;
            }
            super.handleVapMessage(messageId, messageObj);
        }
    }

    private StubbedApp stubbed;
    private History history;
    private ListView list;

    @Before
    public void start() throws Exception {
        stubbed = new StubbedApp();
        stubbed.logIn("alice", "alice1");
        CallStorage.getInstance().clearAllCalls();
        CallStorage.getInstance().setPageSize(30);
        history = Robolectric.buildActivity(History.class).setup().get();
        list = (ListView) history.findViewById(R.id.history_list);
    }

    @After
    public void stop() {
        stubbed.stop();
    }

    /** The rows shown by their names. */
    private Map<String, View> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, View> rows = new LinkedHashMap<String, View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.call_history_list_bparty_name);
            if (name != null) {
                rows.put(name.getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    private void await(String... names) throws Exception {
        StubbedApp.await(() -> new ArrayList<String>(rows().keySet()).equals(Arrays.asList(names)));
    }

    /** Asks for the newest page and waits for it: what the server still holds comes back. */
    private void refresh(int count) throws Exception {
        int pages = history.pages;
        stubbed.app.getServiceProxy().voiceRequestCallHistory(count, 0);
        StubbedApp.await(() -> history.pages > pages);
    }

    private View swipeLeft(String name) {
        View row = rows().get(name);
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getWidth() * 0.9f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, row.getWidth() * 0.1f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, row.getWidth() * 0.1f, y, 0));
        return row.findViewById(R.id.call_history_list_delete_row_button);
    }

    @Test
    public void loadMoreBringsTheNextPage() throws Exception {
        String loadMore = history.getString(R.string.load_more_string);
        CallStorage.getInstance().setPageSize(2);
        refresh(2);
        await("Carol Clark", "Dave Davis", loadMore);
        list.performItemClick(rows().get(loadMore), 3, 0);
        await("Carol Clark", "Dave Davis", "Bob Brown");
    }

    @Test
    public void editModeDeletesOnePartysCallsThenClearsAll() throws Exception {
        refresh(30);
        await("Carol Clark", "Dave Davis", "Bob Brown");
        assertEquals(View.GONE, swipeLeft("Dave Davis").getVisibility());
        history.getActionBar().getCustomView().findViewById(R.id.ab_call_histo_edit).performClick();
        View delete = swipeLeft("Dave Davis");
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        await("Carol Clark", "Bob Brown");
        refresh(30);
        await("Carol Clark", "Bob Brown");

        history.getActionBar().getCustomView().findViewById(R.id.ab_call_histo_keypad_clear_all).performClick();
        await();
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty_layout).getVisibility());
        refresh(30);
        await();
    }

    @Test
    public void aPartysDetailListsItsCallsUnderTheirDays() throws Exception {
        refresh(30);
        BPartyInfo bob = CallStorage.getInstance().getCallList().get(2).getBParty();
        stubbed.app.getVoiceInfo().rejectIncomingCall("missed-today", bob);
        await("Bob Brown", "Carol Clark", "Dave Davis");
        list.performItemClick(rows().get("Bob Brown"), 1, 0);
        Intent intent = shadowOf(history).getNextStartedActivity();
        OtherUserCallDetailActivity detail = Robolectric.buildActivity(OtherUserCallDetailActivity.class, intent).setup().get();
        ListView log = (ListView) detail.findViewById(R.id.shift_info_assignment_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            View row = log.getAdapter().getView(i, null, log);
            TextView day = (TextView) row.findViewById(R.id.call_log_title_day);
            rows.add(day != null ? day.getText().toString() : ((TextView) row.findViewById(R.id.call_log_call_type)).getText()
                    + ", " + ((TextView) row.findViewById(R.id.call_log_call_duration)).getText());
        }
        Date dec15 = CallStorage.getInstance().getCallsByBParty(bob).firstKey();
        assertEquals(Arrays.asList(DateUtil.getDayFormat(dec15), "Incoming call, 0 h 2 min 10 s",
                DateUtil.getDayFormat(new Date()), "Incoming call, Missed"), rows);
    }
}
