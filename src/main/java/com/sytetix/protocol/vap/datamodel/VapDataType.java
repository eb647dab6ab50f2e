package com.sytetix.protocol.vap.datamodel;

/**
 * Base of every type carried by the VAP protocol. Its printout is the class name followed by the
 * fields each subclass appends.
 */
public abstract class VapDataType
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
