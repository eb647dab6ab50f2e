package com.sytetix.protocol.vap.datamodel;

/**
 * A user's presence.
 */
public enum Presence
{
	AVAILABLE,
	BUSY,
	OFFLINE
}
