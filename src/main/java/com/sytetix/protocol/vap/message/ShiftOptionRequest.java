package com.sytetix.protocol.vap.message;

/**
 * Asks for the shifts the user may choose. Answered by {@link ShiftOptions}.
 */
public class ShiftOptionRequest extends VapMessage
{
}
