package com.sytetix.protocol.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats and the current time.
 */
public class DateUtil
{
	/** A date without its time, such as "1970-01-31". */
	public final static SimpleDateFormat dateFormatterNoTime = new SimpleDateFormat("yyyy-MM-dd");

	/** The name of the date's day of the week, such as "Monday". */
	public static String getDayFormat(Date date)
	{
		return new SimpleDateFormat("EEEE").format(date);
	}

	/** The current time in milliseconds since the epoch. */
	public static long getNtpAdjustedNow()
	{
		return System.currentTimeMillis();
	}
}
