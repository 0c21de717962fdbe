/*
 * Lists card presence and entry modes, each with a numeric code, an entry-mode label and optional
 * short flags. get compares a string with each constant's code and then its flags, in declaration
 * order, and falls back to MAGSTRIPE for null or unmatched input; toString gives the numeric code.
 */
package com.solralio.etim.shared;

public enum PresentFlag
{
    UNKNOWN("UNKNOWN", 0),
    NOT_PRESENT("KEYED", 1),
    PRESENT("KEYED", 2),
    MAGSTRIPE("SWIPED", 3, "M"),
    RFID("CTLS", 4, "R");
    
    public final int value;
    public final String[] flags;
    public final String entryMode;
    
    public static PresentFlag get(String s)
    {
        if (null != s)
        {
            for (PresentFlag v : values())
            {
                if (s.equals(String.valueOf(v.value)))
                {
                    return v;
                }
                else
                {
                    for (String flag : v.flags)
                    {
                        if (s.equals(flag))
                        {
                            return v;
                        }
                    }
                }
            }
        }
        // For example, "4" and "R" both give RFID, while "X" gives MAGSTRIPE.
        return MAGSTRIPE;
    }
    
    PresentFlag(String entryMode, int value, String... flags)
    {
        this.entryMode = entryMode;
        this.flags = flags;
        this.value = value;
    }
    
    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
