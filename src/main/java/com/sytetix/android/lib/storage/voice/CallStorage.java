package com.sytetix.android.lib.storage.voice;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.CallHistoryEntry;
import com.sytetix.protocol.vap.message.CallHistoryResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The call history of the logged-in user, newest call first: the pages the server sent, merged by
 * entry id, and the calls recorded on this phone until the server's entry with the same call uuid
 * replaces them. The lists handed out are copies that the caller may change.
 */
public class CallStorage {

    private static Logger log = Logger.getLogger(CallStorage.class.getName());

    private static CallStorage instance;

    private final List<CallInfo> calls = new ArrayList<CallInfo>();
    private final List<CallStorageListener> listeners = new CopyOnWriteArrayList<CallStorageListener>();
    private int pageSize;
    private boolean moreCalls;

    private static final Comparator<CallInfo> NEWEST_FIRST = new Comparator<CallInfo>() {
        @Override
        public int compare(CallInfo a, CallInfo b) {
            return b.getStarted().compareTo(a.getStarted());
        }
    };

    public static synchronized CallStorage getInstance() {
        if (instance == null) {
            instance = new CallStorage();
        }
        return instance;
    }

    /**
     * The number of entries asked for per page; a page with fewer entries is the last one.
     */
    public synchronized void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Forgets what the server said about further pages.
     */
    public synchronized void reset() {
        moreCalls = false;
    }

    /**
     * Whether the last page received was full, so that the server may hold older calls.
     */
    public synchronized boolean hasMoreCalls() {
        return moreCalls;
    }

    /**
     * The number of server entries stored: the offset of the next page.
     */
    public synchronized int getCallNb() {
        int nb = 0;
        for (CallInfo call : calls) {
            if (call.getEntryId() != CallInfo.LOCAL_ENTRY_ID) {
                nb++;
            }
        }
        return nb;
    }

    /**
     * Merges a page of history into the stored calls: an entry replaces the stored call with its
     * entry id, or else the local call with its call uuid. Stored user parties take the page's
     * newer user data. A full page that shares no call with the stored ones and is newer than
     * them replaces the stored server calls.
     *
     * @return the missed calls that the user has not seen and that were not stored before
     */
    public Set<CallInfo> processCallHistoryResponse(CallHistoryResponse response) {
        Set<CallInfo> newMissedCalls = new HashSet<CallInfo>();
        Set<BPartyInfo> updatedParties = new HashSet<BPartyInfo>();
        synchronized (this) {
            List<CallHistoryEntry> entries = response.getCalls() != null ? response.getCalls()
                    : new ArrayList<CallHistoryEntry>();
            List<CallInfo> storedBefore = new ArrayList<CallInfo>(calls);
            boolean joined = false;
            Date oldest = null;
            for (CallHistoryEntry entry : entries) {
                CallInfo call = toCallInfo(entry);
                boolean known = removeStoredCall(call);
                joined |= known;
                if (oldest == null || call.getStarted().before(oldest)) {
                    oldest = call.getStarted();
                }
                if (!known && call.getType() == CallInfo.CallType.MISSED_CALL && !entry.isRead()) {
                    newMissedCalls.add(call);
                }
                if (call.getBParty().getType() == BPartyInfo.partyType.BPARTY_USER) {
                    for (CallInfo stored : storedBefore) {
                        if (stored.getBParty().equals(call.getBParty())) {
                            stored.getBParty().setUserData(call.getBParty().getUserData());
                            updatedParties.add(call.getBParty());
                        }
                    }
                }
                calls.add(call);
            }
            // a full page that shares no call with the stored ones may leave a gap below it: the
            // older server calls go, so that the stored ones stay one run from the newest
            if (response.isPage() && !joined && pageSize > 0 && entries.size() >= pageSize) {
                for (Iterator<CallInfo> it = calls.iterator(); it.hasNext(); ) {
                    CallInfo stored = it.next();
                    if (stored.getEntryId() != CallInfo.LOCAL_ENTRY_ID && stored.getStarted().before(oldest)) {
                        it.remove();
                    }
                }
            }
            Collections.sort(calls, NEWEST_FIRST);
            if (response.isPage()) {
                moreCalls = pageSize > 0 && entries.size() >= pageSize;
            }
            log.info("Call history page of " + entries.size() + " calls, " + newMissedCalls.size() + " new missed");
        }
        for (BPartyInfo party : updatedParties) {
            for (CallStorageListener listener : listeners) {
                listener.bPartyInfoUpdated(party);
            }
        }
        notifyUpdated();
        return newMissedCalls;
    }

    /**
     * Removes the stored call that the given server call replaces.
     *
     * @return true when a server entry with the same entry id was stored
     */
    private boolean removeStoredCall(CallInfo call) {
        for (Iterator<CallInfo> it = calls.iterator(); it.hasNext(); ) {
            CallInfo stored = it.next();
            if (stored.getEntryId() == call.getEntryId()) {
                it.remove();
                return true;
            }
            if (stored.getEntryId() == CallInfo.LOCAL_ENTRY_ID && stored.getCallUUID() != null
                    && stored.getCallUUID().equals(call.getCallUUID())) {
                it.remove();
                return false;
            }
        }
        return false;
    }

    private static CallInfo toCallInfo(CallHistoryEntry entry) {
        BPartyInfo party;
        if (entry.getUser() != null) {
            party = new BPartyInfo(new DirectoryNode(entry.getUser()));
        } else if (entry.getRole() != null) {
            party = new BPartyInfo(entry.getRole());
        } else {
            party = new BPartyInfo(entry.getNumber(), entry.getDisplayName());
        }
        CallInfo.CallType type;
        if (CallHistoryEntry.INCOMING.equals(entry.getCallType())) {
            type = CallInfo.CallType.INCOMING_CALL;
        } else if (CallHistoryEntry.OUTGOING.equals(entry.getCallType())) {
            type = CallInfo.CallType.OUTGOING_CALL;
        } else if (CallHistoryEntry.MISSED.equals(entry.getCallType())) {
            type = CallInfo.CallType.MISSED_CALL;
        } else {
            log.warning("Unknown call type " + entry.getCallType() + " of entry " + entry.getEntryId());
            type = CallInfo.CallType.ERROR_CALL;
        }
        Date finished = entry.getFinished() != null ? entry.getFinished() : entry.getStarted();
        return new CallInfo(entry.getEntryId(), entry.getCallUuid(), type, entry.getStarted(), finished, party);
    }

    /**
     * Stores a call recorded on this phone, one with {@link CallInfo#LOCAL_ENTRY_ID}.
     */
    public void addLocalCall(CallInfo call) {
        synchronized (this) {
            calls.add(call);
            Collections.sort(calls, NEWEST_FIRST);
        }
        notifyUpdated();
    }

    /**
     * One row per party with its latest call, newest first.
     */
    public synchronized List<AggregatedCallInfo> getCallList() {
        return aggregate(calls);
    }

    /**
     * One row per party with its latest missed call, newest first.
     */
    public synchronized List<AggregatedCallInfo> getMissedCallList() {
        List<CallInfo> missed = new ArrayList<CallInfo>();
        for (CallInfo call : calls) {
            if (call.getType() == CallInfo.CallType.MISSED_CALL) {
                missed.add(call);
            }
        }
        return aggregate(missed);
    }

    private static List<AggregatedCallInfo> aggregate(List<CallInfo> newestFirst) {
        Map<BPartyInfo, CallInfo> latestByParty = new LinkedHashMap<BPartyInfo, CallInfo>();
        Map<BPartyInfo, Integer> countByParty = new LinkedHashMap<BPartyInfo, Integer>();
        for (CallInfo call : newestFirst) {
            BPartyInfo party = call.getBParty();
            if (!latestByParty.containsKey(party)) {
                latestByParty.put(party, call);
                countByParty.put(party, 0);
            }
            if (latestByParty.get(party).getType() == call.getType()) {
                countByParty.put(party, countByParty.get(party) + 1);
            }
        }
        List<AggregatedCallInfo> rows = new ArrayList<AggregatedCallInfo>();
        for (Map.Entry<BPartyInfo, CallInfo> e : latestByParty.entrySet()) {
            rows.add(new AggregatedCallInfo(e.getValue(), countByParty.get(e.getKey())));
        }
        return rows;
    }

    /**
     * The calls with one party by start time.
     */
    public synchronized TreeMap<Date, CallInfo> getCallsByBParty(BPartyInfo bParty) {
        TreeMap<Date, CallInfo> byDate = new TreeMap<Date, CallInfo>();
        for (CallInfo call : calls) {
            if (call.getBParty().equals(bParty)) {
                byDate.put(call.getStarted(), call);
            }
        }
        return byDate;
    }

    /**
     * Removes every call with the party.
     *
     * @return the entry ids of the removed calls, {@link CallInfo#LOCAL_ENTRY_ID} for local ones
     */
    public List<Integer> clearBPartyCallHistory(BPartyInfo bParty) {
        List<Integer> entryIds = new ArrayList<Integer>();
        synchronized (this) {
            for (Iterator<CallInfo> it = calls.iterator(); it.hasNext(); ) {
                CallInfo call = it.next();
                if (call.getBParty().equals(bParty)) {
                    entryIds.add(call.getEntryId());
                    it.remove();
                }
            }
        }
        for (CallStorageListener listener : listeners) {
            listener.bPartyInfoRemoved(bParty);
        }
        notifyUpdated();
        return entryIds;
    }

    /**
     * Removes every call.
     *
     * @return the entry ids of the removed calls, {@link CallInfo#LOCAL_ENTRY_ID} for local ones
     */
    public List<Integer> clearAllCalls() {
        List<Integer> entryIds = new ArrayList<Integer>();
        Set<BPartyInfo> parties = new HashSet<BPartyInfo>();
        synchronized (this) {
            for (CallInfo call : calls) {
                entryIds.add(call.getEntryId());
                parties.add(call.getBParty());
            }
            calls.clear();
        }
        for (BPartyInfo party : parties) {
            for (CallStorageListener listener : listeners) {
                listener.bPartyInfoRemoved(party);
            }
        }
        notifyUpdated();
        return entryIds;
    }

    public void registerListener(CallStorageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallStorageListener listener) {
        listeners.remove(listener);
    }

    private void notifyUpdated() {
        for (CallStorageListener listener : listeners) {
            listener.callStorageUpdated();
        }
    }
}
