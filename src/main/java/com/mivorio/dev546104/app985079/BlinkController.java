package com.mivorio.dev546104.app985079;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every half second between start() and stop(); the audio
 * screens blink the elapsed time with it while the player is paused.
 */
public class BlinkController
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler( Looper.getMainLooper() );
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed( this, INTERVAL_MILLIS );
		}
	};

	public BlinkController( Runnable tick )
	{
		this.tick = tick;
	}

	public void start()
	{
		// Guards against a repeated start posting a second loop.
		if ( !running )
		{
			running = true;
			// The first tick comes after half a second, not right away.
			handler.postDelayed( loop, INTERVAL_MILLIS );
		}
	}

	public void stop()
	{
		running = false;
		// Safe to call when not running.
		handler.removeCallbacks( loop );
	}
}
