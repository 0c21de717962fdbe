/*
 * Closes each non-null argument in turn and swallows any Throwable, so one failing close never
 * stops the rest.
 */
package com.solralio.etim.common;

import java.io.Closeable;

public final class Disposables
{
    private Disposables(){}
    
    public static void closeSilently(final Closeable... disposables)
    {
        for (final Closeable disposable : disposables)
        {
            if(disposable != null)
            {
                try
                {
                    disposable.close();
                }catch (Throwable ignore)
                {}
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> void closeSilently(final T... disposables)
    {
        for (final T disposable : disposables)
        {
            if(disposable != null)
            {
                try
                {
                    // Looks up a public no-argument close method by reflection, so any object with
                    // one works; objects without it are silently skipped.
                    disposable.getClass().getMethod("close").invoke(disposable);
                }catch (Throwable ignore)
                {}
            }
        }
    }
}
