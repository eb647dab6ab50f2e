package com.sytetix.protocol.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exceptions as log text.
 */
public class ExceptionUtil
{
	private static Logger log = Logger.getLogger(ExceptionUtil.class.getName());

	/** The exception with its stack trace. */
	public static String toString(Throwable t)
	{
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/**
	 * Logs a program error with the stack trace of where it happened, without throwing.
	 */
	public static IllegalStateException generate(String message)
	{
		IllegalStateException e = new IllegalStateException(message);
		log.log(Level.SEVERE, message, e);
		return e;
	}
}
