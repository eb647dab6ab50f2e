package com.sytetix.protocol.vap.message;

/**
 * Asks the server to verify the current login; answered by a {@link LoginResponse}.
 */
public class VerificationRequest extends VapMessage
{
}
