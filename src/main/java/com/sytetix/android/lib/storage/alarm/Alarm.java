package com.sytetix.android.lib.storage.alarm;

import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

/**
 * An alarm ("active event") the server sent as a {@link WctpRequest}, with what has happened to it
 * since: read, replied to, or closed on the server. The id is the request's message id, which the
 * read receipt ({@link WctpStatus}) and the reply name.
 */
public class Alarm {

    /**
     * The priority of an alarm, from the request's priority.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    private WctpRequest request;
    private boolean read;
    private boolean replied;
    private boolean active = true;

    /**
     * A new alarm for the request: active, not read and not replied to.
     */
    public Alarm(WctpRequest request) {
        this.request = request;
    }

    public String getId() {
        return request.getMessageId();
    }

    public WctpRequest getRequest() {
        return request;
    }

    /**
     * @return the priority named by the request, or null when the request names none or another one.
     */
    public Priority getPriority() {
        String priority = request.getPriority();
        if (priority != null) {
            for (Priority p : Priority.values()) {
                if (p.name().equalsIgnoreCase(priority)) {
                    return p;
                }
            }
        }
        return null;
    }

    public boolean isRead() {
        return read;
    }

    public boolean hasReply() {
        return replied;
    }

    /**
     * @return false once the server has closed the alarm.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * A request sent again under the same id replaces the old one; what happened to the alarm stays.
     */
    void setRequest(WctpRequest request) {
        this.request = request;
    }

    /**
     * Applies a status. A status never undoes an earlier one, and a reply implies the alarm was read.
     */
    void applyStatus(WctpStatus.Status status) {
        if (status == null) {
            return;
        }
        switch (status) {
            case REPLIED:
                replied = true;
                read = true;
                break;
            case READ:
                read = true;
                break;
            case CLOSED:
                active = false;
                break;
        }
    }
}
