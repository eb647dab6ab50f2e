package com.sytetix.android.util;

import android.content.Context;

import com.sytetix.android.R;
import com.sytetix.android.lib.system.ErrorReport;

/**
 * Error texts. Each error code has its string resource "error_CODE" and each forced-disconnect
 * code "forced_disconnect_CODE"; a code without one gets the general text with the code in it.
 */
public class ErrorUtil
{
	/**
	 * The string resource of an error code, or the general error text's when the code has none.
	 */
	public static int getMessageResouceId(Context context, int code)
	{
		int id = context.getResources().getIdentifier("error_" + code, "string", context.getPackageName());
		return id != 0 ? id : R.string.error_unknown;
	}

	public static String getErrorMessage(Context context, int code)
	{
		return context.getString(getMessageResouceId(context, code), code);
	}

	/** A report of the error that the user is shown. */
	public static ErrorReport getErrorReport(Context context, Integer code)
	{
		return new ErrorReport(code, getErrorMessage(context, code == null ? 0 : code), true);
	}

	public static String getForcedDisconnectMessage(Context context, int code)
	{
		int id = context.getResources().getIdentifier("forced_disconnect_" + code, "string", context.getPackageName());
		return context.getString(id != 0 ? id : R.string.forced_disconnect_default, code);
	}
}
