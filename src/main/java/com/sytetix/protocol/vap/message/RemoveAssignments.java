package com.sytetix.protocol.vap.message;

/**
 * Removes a patient's assignment from users. Acknowledged by an {@link Ack}.
 */
public class RemoveAssignments extends VapMessage
{
}
