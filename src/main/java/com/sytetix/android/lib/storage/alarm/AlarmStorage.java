package com.sytetix.android.lib.storage.alarm;

import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The user's alarms by id, kept from the server's alarms (WctpRequest, code 300), their statuses
 * (WctpStatus, code 301) and the alarm history (WctpHistoryResponse, code 302).
 */
public class AlarmStorage {

    private static Logger log = Logger.getLogger(AlarmStorage.class.getName());

    private static AlarmStorage instance;

    /**
     * The alarms by id, in the order they arrived.
     */
    private final Map<String, Alarm> alarms = new LinkedHashMap<String, Alarm>();

    public static synchronized AlarmStorage getInstance() {
        if (instance == null) {
            instance = new AlarmStorage();
        }
        return instance;
    }

    /**
     * @return the stored alarm with this id, or null.
     */
    public Alarm getAlarm(String id) {
        return alarms.get(id);
    }

    /**
     * @return all stored alarms, newest first by the time they were raised. Alarms raised at the
     * same time come newest arrival first, and an alarm without a time comes last.
     */
    public List<Alarm> getAlarms() {
        List<Alarm> list = new ArrayList<Alarm>(alarms.values());
        Collections.reverse(list);
        // The sort is stable, so equal times keep the newest arrival first.
        Collections.sort(list, (a, b) -> {
            Date timeA = a.getRequest().getTimestamp();
            Date timeB = b.getRequest().getTimestamp();
            if (timeA == null || timeB == null) {
                return timeA == timeB ? 0 : (timeA == null ? 1 : -1);
            }
            return timeB.compareTo(timeA);
        });
        return list;
    }

    /**
     * Stores an alarm from the server. A request whose id is already stored replaces that alarm's
     * request but keeps whether it was read, replied to or closed.
     *
     * @return the stored alarm.
     */
    public Alarm processWctpRequest(WctpRequest request) {
        Alarm alarm = alarms.get(request.getMessageId());
        if (alarm == null) {
            alarm = new Alarm(request);
            alarms.put(alarm.getId(), alarm);
        } else {
            log.info("Alarm " + alarm.getId() + " received again");
            alarm.setRequest(request);
        }
        return alarm;
    }

    /**
     * Applies a status to the stored alarm it names.
     *
     * @return the alarm, or null when no alarm with that id is stored.
     */
    public Alarm processWctpStatus(WctpStatus status) {
        Alarm alarm = alarms.get(status.getMessageId());
        if (alarm == null) {
            log.info("Status " + status.getStatus() + " for unknown alarm " + status.getMessageId());
            return null;
        }
        alarm.applyStatus(status.getStatus());
        return alarm;
    }

    /**
     * Replaces the stored alarms with the server's history: its alarms, then its statuses.
     */
    public void processWctpHistoryResponse(WctpHistoryResponse response) {
        alarms.clear();
        if (response.getRequests() != null) {
            for (WctpRequest request : response.getRequests()) {
                processWctpRequest(request);
            }
        }
        if (response.getStatuses() != null) {
            for (WctpStatus status : response.getStatuses()) {
                processWctpStatus(status);
            }
        }
    }

    /**
     * Forgets all alarms, as at logout.
     */
    public void clear() {
        alarms.clear();
    }
}
