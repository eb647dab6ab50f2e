package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.ProtocolUtil;

/**
 * The server's refusal of a request: its msg_key is the request's, its error_code one of
 * {@link com.sytetix.protocol.vap.datamodel.ServerErrorCodes}, and request_type the wire type of the
 * request it refuses, so that an error for a request that is no longer pending still reaches the
 * listener of that kind of request.
 */
public class ErrorMessage extends VapMessage
{
	private Integer error_code;
	private String error_text;
	private String request_type;

	public ErrorMessage()
	{
	}

	public ErrorMessage(Integer errorCode, String errorText, VapMessage request)
	{
		this.error_code = errorCode;
		this.error_text = errorText;
		this.request_type = ProtocolUtil.getMessageType(request.getClass());
		setMsgKey(request.getMsgKey());
	}

	public Integer getErrorCode()	{	return error_code;	}
	public String getRequestType()	{	return request_type;	}
}
