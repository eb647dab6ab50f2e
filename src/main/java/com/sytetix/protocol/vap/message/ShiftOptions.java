package com.sytetix.protocol.vap.message;

/**
 * The shifts the user may choose.
 */
public class ShiftOptions extends VapMessage
{
}
