/*
 * Lists every stored alarm in a tab, in the order the alarm storage returns them. It supplies its
 * rows, its reload codes and its title to the shared list tab it extends. A custom adapter
 * rewrites the two text lines of each recycled row, and any tap opens the active events screen.
 */
package com.sytetix.android.ui.alarms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.ui.navigation.AbstractListTabFragment;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;

import java.util.List;

/**
 * The Alarms tab: the user's alarms, newest first, each with its priority, whether it was read or
 * answered, and its text. A tap on one opens the active events screen.
 */
public class AlarmsFragment extends AbstractListTabFragment<Alarm> implements View.OnClickListener {

    @Override
    public AbstractNavigationFragment newInstance() {
        return new AlarmsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        emptyText = view.findViewById(R.id.list_empty);
        ((TextView) emptyText).setText(R.string.alarms_none);
        // The adapter takes its items from getItems, and its getView replaces the default text of
        // both lines.
        adapter = new ArrayAdapter<Alarm>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Every row shares one listener, which is set again on each call because rows are
                // recycled, so no tap can tell which alarm was chosen.
                row.setOnClickListener(AlarmsFragment.this);
                Alarm alarm = getItem(position);
                // An answer outranks being read: a read and replied alarm shows answered, and only
                // an unread, unanswered one shows new.
                int state = alarm.hasReply() ? R.string.alarm_state_answered
                        : alarm.isRead() ? R.string.alarm_state_read : R.string.alarm_state_new;
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                title.setText(ActiveEventsNotificationManager.getPriorityText(getContext(), alarm));
                TextView text = (TextView) row.findViewById(android.R.id.text2);
                // The second line joins the state and the alarm's text, for example "Read: "
                // followed by the text.
                text.setText(getString(state) + ": " + alarm.getRequest().getText());
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    protected List<Alarm> getItems() {
        return AlarmStorage.getInstance().getAlarms();
    }

    /** The alarm codes: an alarm, a status, the history, the ack of a reply. */
    @Override
    protected boolean changesItems(int messageCode) {
        // The range also takes in 303, the same range the active events screen follows.
        return messageCode >= 300 && messageCode <= 304;
    }

    @Override
    public void onClick(View row) {
        // The row is ignored; that screen lists only alarms still waiting and closes itself when
        // none wait.
        navigationActivity.displayActiveEvents();
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.alarms_title);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Alarms";
    }
}
