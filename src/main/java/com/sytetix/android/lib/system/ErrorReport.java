package com.sytetix.android.lib.system;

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
	public boolean isShowToUser()					{	return showToUser;	}
	public void setOriginalMessageKey(String key)	{	this.originalMessageKey = key;	}
	public Object getExtraInfo()						{	return extraInfo;	}
	public void setExtraInfo(Object extraInfo)		{	this.extraInfo = extraInfo;	}

	@Override
	public String toString()
	{
		return "ErrorReport " + errorCode + ": " + errorMessage;
	}
}
