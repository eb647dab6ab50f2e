package com.sytetix.protocol.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

/**
 * Date formats and the current time.
 */
public class DateUtil
{
	/** A date without its time, such as "1970-01-31". */
	public final static SimpleDateFormat dateFormatterNoTime = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The device's format of a time of day for a context. The app sets it from the device's
	 * 12/24-hour setting; until then it is the locale's short time.
	 */
	public static Function<Object, DateFormat> deviceTimeFormat = context -> DateFormat.getTimeInstance(DateFormat.SHORT);

	/** The name of the date's day of the week, such as "Monday". */
	public static String getDayFormat(Date date)
	{
		return new SimpleDateFormat("EEEE").format(date);
	}

	/** The date's time of day as the device shows it, such as "3:20 PM" or "15:20". */
	public static String getHourFormatUsingDeviceFormat(Date date, Object context)
	{
		return deviceTimeFormat.apply(context).format(date);
	}

	/** The date and its time of day as the device shows them, such as "12/16/26 3:20 PM". */
	public static String getSytetixDateAndTimeFormatUsingDeviceFormat(Date date, Object context)
	{
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date) + " " + getHourFormatUsingDeviceFormat(date, context);
	}
}
