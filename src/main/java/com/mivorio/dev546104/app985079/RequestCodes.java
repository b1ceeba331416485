package com.mivorio.dev546104.app985079;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new in this process, so that two PendingIntents
 * never replace each other.
 */
public class RequestCodes
{
	/**
	 * The first code handed out is 1001, and the count starts again in each process.
	 */
	private static final AtomicInteger last = new AtomicInteger( 1000 );

	public static int next()
	{
		return last.incrementAndGet();
	}
}
