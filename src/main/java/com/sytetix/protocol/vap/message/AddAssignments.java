package com.sytetix.protocol.vap.message;

/**
 * Assigns a patient to users (the care team). Acknowledged by an {@link Ack}.
 */
public class AddAssignments extends VapMessage
{
}
