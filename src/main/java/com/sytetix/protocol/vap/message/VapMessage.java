package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.VapDataType;

/**
 * Base of every VAP message. On the wire a message is one JSON object on one line whose "type" is
 * the class name in snake_case and whose "msg_key" ties a reply, an ack or an error to the request
 * it answers.
 */
public abstract class VapMessage extends VapDataType
{
	// written to the wire, read by the decoder from the wire
	@SuppressWarnings("unused")
	private String type;
	private String msg_key;

	protected VapMessage()
	{
		type = ProtocolUtil.getMessageType(getClass());
	}

	public String getMsgKey()					{	return msg_key;	}
	public void setMsgKey(String msgKey)		{	this.msg_key = msgKey;	}

	@Override
	protected void appendFieldsToString(StringBuffer buf)
	{
		buf.append("  msg_key: ").append(msg_key).append("\n");
	}
}
