package com.solralio.etim.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Throwables
{
	private Throwables(){}
	//-------------------------------------------------------------

	public static Throwable getRootCause(Throwable t)
	{
		Throwable c;
		while(null != (c = t.getCause()))
		{
			t = c;
		}
		return t;
	}
	
	public static String printStackTrace(Throwable t)
	{
		StringWriter buf = new StringWriter();
		t.printStackTrace(new PrintWriter(buf));
		return buf.toString();
	}
	
	/**
	 * Extracts and returns function parameter throwable's exception type name, and its internal error message, WITHOUT its call stack trace.
	 * If the output spans multiple lines of text, then this function returns only the first line, discarding other
	 * lines; otherwise if the result does not have multiple lines, this function returns the entire output of the throwables printout.
	 */
	public static String printStackTraceFirstLine(Throwable t)
	{
		String trace = Throwables.printStackTrace(t);
		int indexNewLine = trace.indexOf('\n');
		if(-1 != indexNewLine)
		{
			// Drops the '\r' of a "\r\n" line separator so the result holds no line-break
			// characters.
			if(0 < indexNewLine && trace.charAt(indexNewLine - 1) == '\r')
			{
				indexNewLine -= 1; //avoid newChar portion (\r)
			}
			//chop string at new-line (i.e. only first line printed out)
			return trace.substring(0, indexNewLine);
		}
		return trace; //basic, did not really need to trim anything out.
	}
	
	//-------------------------------------------------------------
	
	// Rethrows any throwable (checked or not) without wrapping it
	public static RuntimeException throwRuntimeException(final Throwable toThrow) 
	{
		Throwables.<RuntimeException> throwsUnchecked(toThrow);
		throw new AssertionError("Should not reach here");
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void throwsUnchecked(final Throwable toThrow) throws E 
	{
		// E is inferred as RuntimeException at the call site and the cast is erased, so a checked
		// exception escapes without a throws clause or wrapping.
		throw (E) toThrow;
	}
}
