package com.sytetix.android.lib.system;

import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.List;

/**
 * An error as the app sees it: its code, the text to show, whether the user should see it, the
 * key of the request it answers and whatever else tells what failed (the request itself, say).
 */
public class ErrorReport
{
	private final Integer errorCode;
	private final String errorMessage;
	private final boolean showToUser;
	private String originalMessageKey;
	private Object extraInfo;

	public ErrorReport(Integer errorCode, String errorMessage, boolean showToUser)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.showToUser = showToUser;
	}

	public Integer getErrorCode()					{	return errorCode;	}
	public String getErrorMessage()					{	return errorMessage;	}
	/**
	 * Whether the user should see it: not when it refuses what the app asked for on its own, a
	 * directory lookup or subscription (whose extra info is the list of ids asked for), the audit
	 * of a displayed object, or an alarm's read receipt and its retries; these go to the log only.
	 */
	public boolean isShowToUser()
	{
		return showToUser && !(extraInfo instanceof List || extraInfo instanceof DirectoryDisplay || extraInfo instanceof WctpStatus);
	}

	public void setOriginalMessageKey(String key)	{	this.originalMessageKey = key;	}
	public Object getExtraInfo()						{	return extraInfo;	}
	public void setExtraInfo(Object extraInfo)		{	this.extraInfo = extraInfo;	}

	@Override
	public String toString()
	{
		return "ErrorReport " + errorCode + ": " + errorMessage;
	}
}
