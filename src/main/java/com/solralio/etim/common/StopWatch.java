package com.solralio.etim.common;

/**
 * Stop-Watch class for testing elapsed time between calls to start and stop.
 * States: 
 * 	 1. intiial and after reset call, empty state to non-started. 
 *   2. first start signals start state of stop-watch
 *   3. stop en-pauses and stops any currently active start
 *   Starting and stopping always yields accumulate of time elapsed (e.g. start/stop/delay/start/stop will yield accumulative of last start/stop, plus first start/stop)
 * 
 */
public final class StopWatch
{
	
	/**
	 * Creates and starts a new StopWatch.
	 */
	public static StopWatch startNew() 
	{
		StopWatch sw = new StopWatch();
		sw.start();
		return sw;
	}
	
	private long totalTime;
	
	private long lastStart;
	
	private boolean started;
	
	public StopWatch()
	{
		reset();
	}
	
	/**
	 * Milliseconds with a fraction: 1,500,000 ns gives 1.5.
	 */
	public float getElapsedTime()
	{
		return (float)getElapsedNanoseconds()/1e6F;
	}
	
	public long getElapsedMilliseconds()
	{
		return getElapsedNanoseconds()/1000000L;
	}
	
	
	public long getElapsedMicroseconds()
	{
		return getElapsedNanoseconds()/1000L;
	}
	
	/**
	 * While running, this includes the current lap without stopping the watch. Totals from earlier
	 * start/stop pairs are kept until reset.
	 */
	public long getElapsedNanoseconds()
	{
		//cache the current accum totalTime value
		long time = totalTime;
		//if currently running,
		if(started)
		{//add the delta (from current time against last start time since started is 'true')
			time += (System.nanoTime()-lastStart);
		}
		return time;
	}
	
	public boolean isRunning()
	{
		return started;
	}
	
	public void reset()
	{
		//clear the accumulated time and return to the non-started state
		totalTime = 0;
		// -1 only marks the non-started state; lastStart is read only while started is true.
		lastStart = -1L;
		started = false;
	}
	
	public void start()
	{
		// Start and stop must alternate. A repeated call throws instead of restarting or
		// double-counting the lap.
		if(started)
		{
			throw new IllegalStateException("StopWatch is already started");
		}
		//otherwise,
		started = true;
		//cache the current (start) time, for later delta calculation
		lastStart = System.nanoTime();
	}
	
	public void stop()
	{
		if(!started)
		{
			throw new IllegalStateException("StopWatch is not started");
		}
		//otherwise,
		//unlock the 'started' state
		started = false;
		//update totalTime with lap
		totalTime += (System.nanoTime()-lastStart);
	}
	
	@Override
	public String toString()
	{
		return getElapsedTime() + " ms";
	}
	
}
