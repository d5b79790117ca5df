/*
 * Stand-in for the server's scheduled firmware run: a thread that only logs the scheduled time, in
 * epoch ms, that it was made with; 0 is the planning run after start.
 */
package com.telvetor.vantage.maint.firmware;

import org.apache.log4j.Logger;

public class Thread4ScheduledFW extends Thread {

	private final long scheduledTime;

	public Thread4ScheduledFW(long scheduledTime)
	{
		this.scheduledTime = scheduledTime;
	}

	public void run()
	{
		Logger.getLogger(Thread4ScheduledFW.class).info("Thread4ScheduledFW(" + scheduledTime + ") runs");
	}
}
