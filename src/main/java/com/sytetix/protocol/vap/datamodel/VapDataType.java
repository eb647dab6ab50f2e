package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;

/**
 * Base of every type carried by the VAP protocol. Its printout is the class name followed by the
 * fields each subclass appends. Serializable, so that the app can hand these objects on in intents.
 */
public abstract class VapDataType implements Serializable
{
	/** When set, printouts carry only the identifying fields of each object. */
	public static boolean abridgePrintouts = false;

	protected void appendFieldsToString(StringBuffer buf)
	{
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer(getClass().getSimpleName()).append(":\n");
		appendFieldsToString(buf);
		return buf.toString();
	}
}
