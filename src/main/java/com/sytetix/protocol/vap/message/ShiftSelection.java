package com.sytetix.protocol.vap.message;

/**
 * The shift the user chose. Answered by {@link ShiftOptions}.
 */
public class ShiftSelection extends VapMessage
{
}
