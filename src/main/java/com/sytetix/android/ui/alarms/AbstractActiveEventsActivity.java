package com.sytetix.android.ui.alarms;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.ui.app.AbstractSytetixActivity;

import java.util.List;
import java.util.logging.Logger;

/**
 * The active events screen: the alarms that wait for the user's answer, newest first, each with
 * its priority, its text and a button for each reply choice. A choice goes to the alarm manager,
 * which sends the read receipt and the reply. The screen follows the alarm messages and closes once
 * no alarm waits.
 */
public abstract class AbstractActiveEventsActivity extends AbstractSytetixActivity {

    private static Logger log = Logger.getLogger(AbstractActiveEventsActivity.class.getName());

    private ViewGroup eventList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_events);
        eventList = (ViewGroup) findViewById(R.id.active_events_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActiveEventsNotificationManager().refreshData(this);
        showActiveEvents();
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        super.handleVapMessage(messageCode, obj);
        if (messageCode >= 300 && messageCode <= 304) {
            showActiveEvents();
        }
    }

    /** This screen is the one shown on resume, never shown again over itself. */
    @Override
    public boolean canDisplayActiveEventsOnResume() {
        return false;
    }

    protected ActiveEventsNotificationManager getActiveEventsNotificationManager() {
        return getSytetixApp().getActiveEventsNotificationManager();
    }

    /** Lists the waiting alarms again, or closes the screen when none waits. */
    protected void showActiveEvents() {
        List<Alarm> alarms = getActiveEventsNotificationManager().getActiveEvents();
        if (alarms.isEmpty()) {
            if (!isFinishing()) {
                log.info("No alarm waits for an answer: closing the active events");
                finish();
            }
            return;
        }
        eventList.removeAllViews();
        for (Alarm alarm : alarms) {
            eventList.addView(createEventView(alarm));
        }
    }

    private View createEventView(final Alarm alarm) {
        View view = getLayoutInflater().inflate(R.layout.item_active_event, eventList, false);
        ((TextView) view.findViewById(R.id.active_event_priority)).setText(ActiveEventsNotificationManager.getPriorityText(this, alarm));
        ((TextView) view.findViewById(R.id.active_event_text)).setText(alarm.getRequest().getText());
        ViewGroup choiceViews = (ViewGroup) view.findViewById(R.id.active_event_choices);
        List<EventUtil.Choice> choices = EventUtil.getChoices(this, getSytetixApp().hasVoiceSupport(), alarm);
        for (int i = 0; i < choices.size(); i++) {
            final int index = i;
            Button button = new Button(this);
            button.setText(choices.get(i).getText());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(alarm, index);
                }
            });
            choiceViews.addView(button);
        }
        return view;
    }

    private void choose(Alarm alarm, int index) {
        log.info("Alarm " + alarm.getId() + ": choice " + index);
        getActiveEventsNotificationManager().onUserAlarmChoice(this, alarm, index);
        getActiveEventsNotificationManager().updateActiveEventCount(this);
        showActiveEvents();
    }
}
