/*
 * Keeps the most recent formatted log4j events in memory, up to a configurable limit, so they can
 * be fetched as one string. append formats each event with a fixed pattern layout, queues it, and
 * drops the oldest entry once the count passes maxRecords. getData reads the same queue and can
 * keep only the events matching a regex. The queue and counters are static, so all instances share
 * one buffer.
 */
package com.solralio.etim.shared;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public final class LogBuffer extends AppenderSkeleton
{
    private static final Queue<String> data = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger counter = new AtomicInteger(0);
    private static final AtomicInteger maxRecords = new AtomicInteger(500);
    /**
     * Fixed layout used by append; requiresLayout returns false because the appender formats
     * events itself.
     */
    private Layout layout = new PatternLayout("%d{HH:mm:ss,SSS} [%t] %-5p %c - %m%n");
    
    /**
     * Gets all events as a string.
     * @param filter - only events matching the filter regex pattern will be returned
     * @return the buffered events, concatenated
     */
    public static String getData(String filter)
    {
        if (counter.get() == 0)
        {
            /* there is no data to sort/filter */
            return "No log events received.  Please wait for an event to occur. "
                    + "This message may also indicate that the appender is not configured"
                    + "in log4j.properties to receive any events";
        }

        // The capacity guesses about 100 characters per buffered event.
        final StringBuilder allEvents = new StringBuilder(100*counter.get());
        if (filter != null && filter.length() > 0)
        {
            // find() keeps an event if the regex matches anywhere in it.
            Pattern p = Pattern.compile(filter);
            for (String event : data)
            {
                if (p.matcher(event).find())
                {
                    allEvents.append(event);
                }
            }
        }
        else
        {
            Iterator<String> eit = data.iterator();
            while (eit.hasNext())
            {
                allEvents.append(eit.next());
            }
        }
        return allEvents.toString();
    }
    
    protected void append(LoggingEvent event)
    {
        data.add(layout.format(event));
        int i = counter.incrementAndGet();
        // For example, with the default of 500, the 501st event raises the count to 501, so the
        // oldest event is polled and the count drops back to 500; lowering the limit trims only
        // one event per later append.
        if (i > maxRecords.get())
        {
            //drop the oldest event
            data.poll();
            counter.decrementAndGet();
        }
    }
    
    public void close()
    {
        //do nothing
    }
    
    public int getMaxRecords()
    {
        return maxRecords.get();
    }
    
    public boolean requiresLayout()
    {
        return false;
    }
    
    public void setMaxRecords(int max)
    {
        synchronized (this)
        {
            maxRecords.set(max);
        }
    }

}
