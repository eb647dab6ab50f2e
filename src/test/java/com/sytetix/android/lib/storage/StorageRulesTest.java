package com.sytetix.android.lib.storage;

import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

public class StorageRulesTest {

    private final AlarmStorage alarms = AlarmStorage.getInstance();

    @Before
    public void setUp() {
        alarms.clear();
    }

    private static WctpRequest request(String id, String text, Long time) {
        return new WctpRequest(id, "HIGH", text, Collections.singletonList("Accept"),
                time == null ? null : new Date(time));
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<String>();
        for (Alarm alarm : alarms.getAlarms()) {
            ids.add(alarm.getId());
        }
        return ids;
    }

    @Test
    public void alarmsListNewestFirstAndAnAlarmSentAgainKeepsItsState() {
        alarms.processWctpRequest(request("a", "first", 1000L));
        alarms.processWctpRequest(request("none", "no time", null));
        alarms.processWctpRequest(request("c", "third", 3000L));
        alarms.processWctpRequest(request("b", "second", 2000L));
        alarms.processWctpRequest(request("b2", "same time as b", 2000L));
        assertEquals(Arrays.asList("c", "b2", "b", "a", "none"), ids());

        alarms.processWctpStatus(new WctpStatus("a", WctpStatus.Status.READ));
        Alarm again = alarms.processWctpRequest(request("a", "first, again", 1000L));
        assertSame(again, alarms.getAlarm("a"));
        assertEquals("first, again", again.getRequest().getText());
        assertTrue(again.isRead());
        assertEquals(5, alarms.getAlarms().size());
    }

    @Test
    public void statusesOnlyAddToAnAlarmAndHistoryReplacesTheAlarms() {
        alarms.processWctpRequest(request("a", "first", 1000L));
        alarms.processWctpStatus(new WctpStatus("a", WctpStatus.Status.REPLIED));
        alarms.processWctpStatus(new WctpStatus("a", WctpStatus.Status.READ));
        Alarm a = alarms.getAlarm("a");
        assertTrue(a.isRead() && a.hasReply() && a.isActive());
        alarms.processWctpStatus(new WctpStatus("a", WctpStatus.Status.CLOSED));
        assertFalse(a.isActive());
        assertTrue(a.hasReply());
        assertNull(alarms.processWctpStatus(new WctpStatus("unknown", WctpStatus.Status.READ)));

        alarms.processWctpHistoryResponse(new WctpHistoryResponse(
                Arrays.asList(request("h1", "one", 1000L), request("h2", "two", 2000L)),
                Collections.singletonList(new WctpStatus("h1", WctpStatus.Status.READ))));
        assertEquals(Arrays.asList("h2", "h1"), ids());
        assertTrue(alarms.getAlarm("h1").isRead());
        assertFalse(alarms.getAlarm("h2").isRead());
    }

    @Test
    public void preferencesTheServerDidNotSendDoNotOverride() {
        PreferenceStorage storage = new PreferenceStorage();
        assertFalse(storage.isSysOverrideMuteAlarmHigh());
        assertEquals(PreferenceStorage.NO_VOLUME_MODIFIER, storage.getSysOverrideMuteIncomingVolume(), 0f);

        Pref system = new JsonUtil(JsonUtil.VAP_DATE_FORMAT).getClassFromJsonString(
                "{\"sys_override_mute_alarm_med\":true,\"sys_override_mute_alarm_med_volume\":80,"
                        + "\"sys_override_mute_incoming\":false}", Pref.class);
        storage.setSystemPreferences(system);
        assertTrue(storage.isSysOverrideMuteAlarmMed());
        assertEquals(0.8f, storage.getSysOverrideMuteAlarmMedVolume(), 0.0001f);
        assertFalse(storage.isSysOverrideMuteAlarmLow());
        assertFalse(storage.isSysOverrideMuteIncoming());
        assertEquals(PreferenceStorage.NO_VOLUME_MODIFIER, storage.getSysOverrideMuteAlarmHighVolume(), 0f);

        storage.setSystemPreferences(null);
        assertFalse(storage.isSysOverrideMuteAlarmMed());
        assertEquals(PreferenceStorage.NO_VOLUME_MODIFIER, storage.getSysOverrideMuteAlarmMedVolume(), 0f);
    }
}
