/*
 * Routes log calls through a single sink, printMessage, which discards them. The Throwable
 * overload of e is the only path that writes to android.util.Log. Each call tags its message with
 * the simple name of objectToLog's runtime class.
 */
package pt.ss.android.logger;

import android.util.Log;

public class Logger {

	public final static int	INFO	= 1;
	public final static int	WARNING	= 2;
	public final static int	ERROR	= 3;
	public final static int DEBUG	= 4;

    public static void printMessage( int logType, String className, String messageToLog ){
		// Messages are discarded.
	}

	public static void i( Object objectToLog, String stringToLog, Object... variables )
	{
	    final String caller = objectToLog.getClass().getSimpleName();
		// Formatting still runs before the message is dropped, so a format string that mismatches
		// its arguments throws IllegalFormatException here.
		printMessage( INFO, caller, String.format( stringToLog, variables ) );
	}

	public static void w( Object objectToLog, String stringToLog, Object... variables )
	{
	    final String caller = objectToLog.getClass().getSimpleName();
		printMessage( WARNING, caller, String.format( stringToLog, variables ) );
	}

	public static void e( Object objectToLog, String stringToLog, Object... variables )
	{
	    final String caller = objectToLog.getClass().getSimpleName();
		printMessage( ERROR, caller, String.format( stringToLog, variables ) );
	}

	/**
	 * Java prefers this fixed-arity overload to the varargs one whenever exactly one Throwable
	 * follows the message, so e(this, "x %s", ex) lands here unformatted.
	 */
	public static void e( Object objectToLog, String stringToLog, Throwable e )
	{
	    final String caller = objectToLog.getClass().getSimpleName();
		// Uses a fixed tag and "[caller]" prefix, logs stringToLog verbatim, and attaches the
		// stack trace.
		Log.e( "SSAndroidLib", "[" + caller + "]" + stringToLog, e );
	}

	public static void d( Object objectToLog, String stringToLog, Object... variables )
	{
	    final String caller = objectToLog.getClass().getSimpleName();
		printMessage( DEBUG, caller, String.format( stringToLog, variables ) );
	}
}
