/*
 * Static helpers that parse text into numbers with fallback defaults, check dotted IPv4 addresses
 * and TCP ports, and convert between comma-separated hex text and byte arrays; every method is
 * independent and keeps no state.
 */
package com.solralio.etim.common;

import java.util.regex.Pattern;

public final class Data
{
	private Data(){}
	
	/**
	 * True when Double.parseDouble accepts the text, so a form such as "1e3" also counts as
	 * numeric.
	 */
	public static boolean isNumeric(String str) 
	{
	    try 
	    {
	    	Double.parseDouble(str);
	    }catch(NumberFormatException nfe)
	    {
	    	return false;
	    }
	    return true;
	}
	
	/**
	 * Double.parseDouble throws NullPointerException on null, hence the second catch; null and bad
	 * text both give defaultValue.
	 */
	public static double toDouble(String value, double defaultValue)
	{
		try
		{
			return Double.parseDouble(value);
		}catch (NumberFormatException | NullPointerException e) 
		{
			return defaultValue;
		}
	}
	
	public static float toFloat(String value, float defaultValue)
	{
		try
		{
			return Float.parseFloat(value);
		}catch (NumberFormatException | NullPointerException e) 
		{
			return defaultValue;
		}
	}
	
	/**
	 * Integer.parseInt reports null as NumberFormatException, so null also gives defaultValue
	 * here.
	 */
	public static int toInteger(String value, int defaultValue)
	{
		try
		{
			return Integer.parseInt(value);
		}catch (NumberFormatException e) 
		{
			return defaultValue;
		}
	}
	
	public static long toLong(String value, long defaultValue)
	{
		try
		{
			return Long.parseLong(value);
		}catch (NumberFormatException e) 
		{
			return defaultValue;
		}
	}
	
	public static short toShort(String value, short defaultValue)
	{
		try
		{
			return Short.parseShort(value);
		}catch (NumberFormatException e) 
		{
			return defaultValue;
		}
	}
	
	public static boolean isValidTcpIPAddress(String value)
	{
		//do basic regex, then verify each portion is valid address range
		if(null == value //null, or
		|| !Pattern.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", value))
		{
			return false;
		}
		
		String[] portions = value.split("\\.");
		for(String portion : portions)
		{
			if(255 < Integer.parseInt(portion))
			{
				return false; //this portion is beyond max address value.
			}
		}

		return true;
	}
	
	public static boolean isValidTcpPort(String value)
	{
		if(null == value)
		{
			return false;
		}
		try
		{
			final int port = Integer.parseInt(value);
			// Accepts 1 to 65535; "0" and "65536" both give false.
			return 0 < port && port < 65536;
		}catch(NumberFormatException e)
		{
			return false;
		}
	}
	
	/**
	 * Parses a comma delimited string of hex values (e.g. "01,02") into a byte array
	 * (e.g. byte[]{0x01,0x02}). Returns an empty array for null, empty or unparsable input.
	 */
	public static byte[] parseHexString(String str)
	{
		try
		{
			if(null == str || 0 == str.length())
			{
				return new byte[0]; //empty output
			}
			String[] tokens = str.split(",");
			byte[] conversion = new byte[tokens.length];
			int value;
			for(int i = 0; i < tokens.length; ++i)
			{
				value = Integer.parseInt(tokens[i], 16);
				// Values above 128 are shifted by 256 before the byte cast, e.g. "01,FF" gives {1,
				// -1}; any token that fails to parse makes the whole result empty.
				conversion[i] = (byte)(128 < value ? value-256 : value);
			}
			return conversion;
		}catch(Throwable t)
		{
			return new byte[0]; //empty output
		}
	}
	
	public static String printHexString(byte[] data)
	{
		if(null == data)
		{
			return null;
		}
		try
		{
			StringBuilder str = new StringBuilder();
			for(int i = 0; i < data.length; ++i)
			{
				if(i != 0)
				{
					str.append(',');
				}
				// %02X prints each byte as two uppercase unsigned digits, so {1, -1} prints as
				// "01,FF".
				str.append(String.format("%02X", data[i]));
			}
			return str.toString();
		}catch(Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}
	
	public static String toIPAddress(String ipValueAsString)
	{
		if(null == ipValueAsString)
		{
			return null;
		}
		String[] tokens = ipValueAsString.split("\\.");
		StringBuilder str = new StringBuilder();
		for(int i = 0; i < tokens.length; ++i)
		{
			if(tokens[i].length() == 2)
			{ //prepend zero padding
				str.append('0');
			}else if(tokens[i].length() == 1)
			{//prepend zero padding
				str.append("00");
			}
			str.append(tokens[i]);
			if(i+1 < tokens.length)
			{
				str.append('.');
			}
		}
		return str.toString();
	}
	
}
