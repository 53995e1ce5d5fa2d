/*
 * Repeats a task every 500 ms through a Handler on the creating thread's looper, with the first
 * run half a second after start, until stop removes the pending tick. The running flag also stops
 * a tick that was already taken off the queue.
 */
package com.mivomex.laguthomasarya;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
public class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if (running)
			{
				task.run();
				// The tick reschedules itself only after the task has run, so a slow task
				// stretches the period.
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		// A second start while running is ignored, so ticks never double up.
		if (! running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
