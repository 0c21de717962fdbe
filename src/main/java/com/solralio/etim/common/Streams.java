package com.solralio.etim.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams
{
	
	private Streams(){}
	
	/**
	 * Stops with the delimiter still unread, because mark(2) followed by reset steps back one
	 * byte. Bytes are compared as 0 to 255, so a delimiter above 255 never matches and the stream
	 * is consumed to its end.
	 */
	public static void readUntil(char delim, BufferedInputStream str) throws IOException
	{
		//stops before the delimiter, or at end of stream
		int ch = 0;
		while(ch != -1)
		{
			str.mark(2);
			ch = str.read();
			if(ch == delim)
			{
				str.reset();
				break;
			}
		}
	}
	
	/**
	 * Blocks for the first byte, then drains what is available, waits 10 ms, and stops once
	 * nothing more has arrived. Each byte becomes one char, so multi-byte encodings are not
	 * decoded.
	 */
	public static String readAvailable(InputStream str) throws IOException
	{
		final StringBuilder readIn = new StringBuilder(4000);
		//add wrapper to get a buffered speed-up stream
		int ch;
		final BufferedInputStream bufReader = new BufferedInputStream(str);
		//read in single byte
		ch = bufReader.read();
		while(-1 != ch)
		{
			//for all the available input byte buffer,
			readIn.append((char)ch);
			for(int availMax = bufReader.available(); availMax > 0; --availMax)
			{
				readIn.append((char)bufReader.read());
			}
			try 
			{
				Thread.sleep(10);
			}catch(InterruptedException e) {}
			if(0 == bufReader.available())
			{//no more packets, exit read-loop
				break;
			}
			// read iterate
			ch = bufReader.read();			
		}
		return readIn.toString();
	}
}
