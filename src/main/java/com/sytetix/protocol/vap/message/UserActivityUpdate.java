package com.sytetix.protocol.vap.message;

/**
 * A user's activity in a conversation, such as typing; sent both ways.
 */
public class UserActivityUpdate extends VapMessage
{
}
