/*
 * Checks the call-history store shared through CallStorage.getInstance(). Server pages of
 * CallHistoryEntry go through processCallHistoryResponse, which merges them by entry id, returns
 * the calls it counts as new, and decides whether more pages remain. Rows group a party's calls by
 * number. Each test relies on the store being emptied and given a page size of two beforehand.
 */
package com.sytetix.android.lib.storage.voice;

import com.sytetix.protocol.vap.datamodel.CallHistoryEntry;
import com.sytetix.protocol.vap.message.CallHistoryResponse;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

public class CallStorageTest {

    /**
     * The same instance the app uses, so whatever a previous test left would change these counts.
     */
    private final CallStorage storage = CallStorage.getInstance();

    @Before
    public void empty() {
        storage.clearAllCalls();
        storage.reset();
        // With a page size of 2, a page of two entries counts as full and a page of one as short.
        storage.setPageSize(2);
    }

    private static CallHistoryEntry entry(int id, String type, int minutesAgo, String number, boolean read) {
        // The long multiplier keeps the product in long arithmetic; a smaller minutesAgo is a
        // newer call, e.g. 3 minutes gives now minus 180000 ms.
        Date at = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        return new CallHistoryEntry(id, "u" + id, type, at, at, read, null, null, number, null);
    }

    private Set<CallInfo> page(CallHistoryEntry... entries) {
        CallHistoryResponse page = new CallHistoryResponse(Arrays.asList(entries));
        // The page flag is set on every response these tests feed in.
        page.setPage(true);
        // The returned set holds only the calls the store reports as new.
        return storage.processCallHistoryResponse(page);
    }

    @Test
    public void pagesAreMergedByEntryIdUntilAShortPageEndsThem() {
        // Two entries fill the page size of 2, so more calls are still expected.
        page(entry(1, CallHistoryEntry.INCOMING, 1, "100", true), entry(2, CallHistoryEntry.OUTGOING, 2, "200", true));
        assertTrue(storage.hasMoreCalls());
        assertEquals(2, storage.getCallNb());

        // Entry 2 comes again and is merged by its id rather than added: 2 + 1 = 3.
        page(entry(2, CallHistoryEntry.OUTGOING, 2, "200", true), entry(3, CallHistoryEntry.OUTGOING, 3, "300", true));
        assertEquals(3, storage.getCallNb());
        assertTrue(storage.hasMoreCalls());

        // One entry is fewer than the page size of 2, so paging ends, with 3 + 1 = 4 entries.
        page(entry(4, CallHistoryEntry.OUTGOING, 4, "400", true));
        assertFalse(storage.hasMoreCalls());
        assertEquals(4, storage.getCallNb());

        // a call recorded on the phone is no server entry, so it moves no offset
        storage.addLocalCall(new CallInfo(CallInfo.LOCAL_ENTRY_ID, "x", CallInfo.CallType.OUTGOING_CALL,
                new Date(), new Date(), new BPartyInfo("500", null)));
        assertEquals(4, storage.getCallNb());
        // Five rows, one per number from 100 to 500.
        assertEquals(5, storage.getCallList().size());
    }

    @Test
    public void rowsAggregateAPartysCallsNewestFirst() {
        // Newest first the calls are 1 (100), 2 (200), 3 (100), 4 (100); rows group by number, not
        // by run, so 100 gets a single row ahead of 200.
        page(entry(1, CallHistoryEntry.MISSED, 1, "100", true), entry(2, CallHistoryEntry.OUTGOING, 2, "200", true),
                entry(3, CallHistoryEntry.MISSED, 3, "100", true), entry(4, CallHistoryEntry.INCOMING, 4, "100", true));

        List<AggregatedCallInfo> rows = storage.getCallList();
        assertEquals(2, rows.size());
        assertEquals("100", rows.get(0).getBParty().getPhoneNumberData());
        assertEquals(CallInfo.CallType.MISSED_CALL, rows.get(0).getType());
        // The row for 100 takes its newest call's id and type, entry 1 missed, and counts 2
        // although three calls have that number, as getCallsByBParty shows below.
        assertEquals(2, rows.get(0).getNumCalls());
        assertEquals(1, rows.get(0).getEntryId());
        assertEquals("200", rows.get(1).getBParty().getPhoneNumberData());
        // Both missed calls have number 100, which gives a single missed row.
        assertEquals(1, storage.getMissedCallList().size());
        assertEquals(3, storage.getCallsByBParty(new BPartyInfo("100", null)).size());

        // Matching goes by number, since the name given differs from the stored null; the removed
        // ids come back newest first.
        assertEquals(Arrays.asList(1, 3, 4), storage.clearBPartyCallHistory(new BPartyInfo("100", "any name")));
        assertEquals(1, storage.getCallList().size());
        assertTrue(storage.getMissedCallList().isEmpty());
    }

    @Test
    public void onlyUnseenMissedCallsNotStoredBeforeAreNew() {
        // Entry 1 is an unread missed call and is new; entry 2 is missed but already read, so it
        // is not.
        Set<CallInfo> fresh = page(entry(1, CallHistoryEntry.MISSED, 1, "100", false),
                entry(2, CallHistoryEntry.MISSED, 2, "200", true));
        assertEquals(1, fresh.size());
        assertEquals(1, fresh.iterator().next().getEntryId());
        // The same entry a second time is already stored and no longer new.
        assertTrue(page(entry(1, CallHistoryEntry.MISSED, 1, "100", false)).isEmpty());

        // the server's entry of a call recorded on the phone replaces it and is still new
        storage.addLocalCall(new CallInfo(CallInfo.LOCAL_ENTRY_ID, "u5", CallInfo.CallType.MISSED_CALL,
                new Date(), new Date(), new BPartyInfo("500", null)));
        assertEquals(1, page(entry(5, CallHistoryEntry.MISSED, 0, "500", false)).size());
        // Entry 5 is dated now, so it comes first in the ids returned by clearing.
        assertEquals(Arrays.asList(5, 1, 2), storage.clearAllCalls());
    }
}
