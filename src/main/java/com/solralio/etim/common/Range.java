package com.solralio.etim.common;

/**
 * Comparison helper class 'Range' provides generic value range limiting and range
 * inclusive and exclusive comparison operator functions for variables of type: byte, short, int, long,
 * float, double, as well as other Java primitive objects (e.g. Integer, Float, etc)
 */
public final class Range
{
	private Range(){}
	
	/**
	 * Assumes min <= max. Min is tested first, so with reversed bounds a value below min still
	 * yields min.
	 */
	public static byte clamp(byte value, byte min, byte max) { return value < min ? min : (value > max ? max : value); }
	/**
	 * A NaN value fails both comparisons and is returned unchanged.
	 */
	public static double clamp(double value, double min, double max) { return value < min ? min : (value > max ? max : value); }
	public static float clamp(float value, float min, float max) { return value < min ? min : (value > max ? max : value); }
	public static int clamp(int value, int min, int max) { return value < min ? min : (value > max ? max : value); }
	public static long clamp(long value, long min, long max) { return value < min ? min : (value > max ? max : value); }
	public static short clamp(short value, short min, short max) { return value < min ? min : (value > max ? max : value); }
	/**
	 * Returns the min or max instance itself when the value lies outside; a value equal to a bound
	 * returns value.
	 */
	public static <T extends Comparable<T>> T clamp(T value, T min, T max) 
	{
		int val = min.compareTo(value);
		if(0 < val)
		{
			return min;
		}
		val = max.compareTo(value);
		if(0 > val)
		{
			return max;
		}
		return value;
	}
	
	/**
	 * Both bounds are exclusive: isBetween(5, 5, 10) is false and isBetween(6, 5, 10) is true.
	 */
	public static boolean isBetween(byte value, byte min, byte max) { return value > min && value < max; }
	public static boolean isBetween(double value, double min, double max) { return value > min && value < max; }
	public static boolean isBetween(float value, float min, float max) { return value > min && value < max; }
	public static boolean isBetween(int value, int min, int max) { return value > min && value < max; }
	public static boolean isBetween(long value, long min, long max) { return value > min && value < max; }
	public static boolean isBetween(short value, short min, short max) { return value > min && value < max; }
	public static <T extends Comparable<T>> boolean isBetween(T value, T min, T max) 
	{
		//value must be strictly greater than min
		if(0 <= min.compareTo(value))
		{
			return false;
		}
		//value must be strictly less than max
		if(0 >= max.compareTo(value))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Both bounds are inclusive: isIn(5, 5, 10) is true.
	 */
	public static boolean isIn(byte value, byte min, byte max) { return value >= min && value <= max; }
	/**
	 * The comparisons are negated, so a NaN value or a NaN bound counts as inside: isIn(NaN, 0, 1)
	 * is true.
	 */
	public static boolean isIn(double value, double min, double max) { return !(value < min) && !(value > max); }
	public static boolean isIn(float value, float min, float max) { return !(value < min) && !(value > max); }
	public static boolean isIn(int value, int min, int max) { return value >= min && value <= max; }
	public static boolean isIn(long value, long min, long max) { return value >= min && value <= max; }
	public static boolean isIn(short value, short min, short max) { return value >= min && value <= max; }
	public static <T extends Comparable<T>> boolean isIn(T value, T min, T max) 
	{
		//value must not be less than min
		if(0 < min.compareTo(value))
		{
			return false;
		}
		//value must not be greater than max
		if(0 > max.compareTo(value))
		{
			return false;
		}
		return true;
	}
}
