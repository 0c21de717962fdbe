/*
 * Static null, empty and whitespace helpers for strings and arbitrary objects, plus character
 * masking; the Object overloads test and return the object's toString() text.
 */
package com.solralio.etim.common;

public class Strings
{
    private Strings() {}

    /**
     * For a non-String object its toString() text decides emptiness; the String overload below is
     * picked for String arguments and maps only "" to null.
     */
    public static String emptyToNull(Object str)
    {
        return isNullOrEmpty(str) ? null : str.toString();
    }

    public static String emptyToNull(String str)
    {
        return "".equals(str) ? null : str;
    }

    public static boolean isNullOrEmpty(String str)
    {
        return str == null || str.isEmpty();
    }

    public static boolean isNullOrEmpty(Object str)
    {
        return str == null || str.toString().isEmpty();
    }

    /**
     * trim removes every character up to U+0020, so tabs and newlines count as whitespace.
     */
    public static boolean isNullOrWhitespace(String str)
    {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNullOrWhitespace(Object str)
    {
        return str == null || str.toString().trim().isEmpty();
    }

    public static boolean isNullOrWhiteSpace(String str)
    {
        return str == null || str.trim().isEmpty();
    }

    public static String mask(char maskChar, String str)
    {
        return mask(maskChar, str, 0, str.length());
    }

    public static String mask(char maskChar, String str, int start)
    {
        // Masks from start to the end of the string, e.g. mask('*', "123456", 2) gives "12****".
        return mask(maskChar, str, start, str.length() - start);
    }

    public static String mask(char maskChar, String str, int start, int length)
    {
        if (str == null) {
            return null;
        }

        if (start < 0) {
            throw new IndexOutOfBoundsException("Strings.mask(..., int length) must be zero or a positive number");
        }

        if (length < 0) {
            throw new IndexOutOfBoundsException("Strings.mask(..., int start,...) must be zero or a positive number");
        }

        // start + length must not exceed the string length, e.g. start 4 with length 3 on a
        // six-character string throws.
        int end = start + length;

        if (str.length() < end)
        {
            throw new IndexOutOfBoundsException("Strings.mask(...) has a length longer than the string itself");
        }

        char[] masked = str.toCharArray();

        for (int i = start; i < end; ++i) {
            masked[i] = maskChar;
        }

        return new String(masked);
    }

    public static String nullOrEmptyToDefault(String str, String defaultStr)
    {
        return isNullOrEmpty(str) ? defaultStr : str;
    }

    public static String nullOrWhiteSpaceToDefault(String str, String defaultStr)
    {
        return isNullOrWhiteSpace(str) ? defaultStr : str;
    }

    public static String nullToEmpty(Object str)
    {
        return str == null ? "" : str.toString();
    }

    public static String nullToEmpty(String str)
    {
        return str == null ? "" : str;
    }

    /**
     * Unlike nullOrEmptyToDefault, a blank string such as "  " also yields defaultStr here.
     */
    public static String orDefault(String str, String defaultStr)
    {
        return isNullOrWhitespace(str) ? defaultStr : str;
    }

    public static String orEmpty(Object str)
    {
        return str == null ? "" : str.toString();
    }

    public static String orNull(Object str)
    {
        return str == null ? null : str.toString();
    }

    public static String whiteSpaceToNull(String str)
    {
        return isNullOrWhiteSpace(str) ? null : str;
    }

}
