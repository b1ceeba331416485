/*
 * Tests the blinking elapsed time on both screens. Each pass opens a screen, plays the first row
 * and pauses it, then builds a second instance of the same screen while the shared player is still
 * paused. After 600 ms of main-looper time the elapsed time must be invisible; after Play and a
 * further 1200 ms it must be visible again. The player, the screen list and the service pumping
 * all come from AudioScreenTest's static helpers, so each open() first closes whatever the
 * previous pass left.
 */
package com.mivorio.dev546104.app985079;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.mivorio.dev546104.app985079.AudioScreenTest.click;
import static com.mivorio.dev546104.app985079.AudioScreenTest.list;
import static com.mivorio.dev546104.app985079.AudioScreenTest.open;
import static com.mivorio.dev546104.app985079.AudioScreenTest.player;
import static com.mivorio.dev546104.app985079.AudioScreenTest.pump;
import static com.mivorio.dev546104.app985079.AudioScreenTest.screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where Audio543657 (and Audio543660, written from it) differ from Audio543652: the elapsed time
 * blinks when the screen comes back to its paused track (57 builds its list through the manager,
 * 60 inline), and stops blinking once the track plays again.
 */
@RunWith( RobolectricTestRunner.class )
public class Audio543657Test
{
	@Before
	public void setUp()
	{
		// Only AudioScreenTest's shadow setup is reused; open() does the per-screen reset.
		new AudioScreenTest().setUp();
	}

	@Test
	public void aScreenReopenedOnItsPausedTrackBlinksTheTimeUntilItPlays() throws Exception
	{
		for ( Class<? extends Activity> screen : new Class[]{ Audio543657.class, Audio543660.class } )
		{
			Activity first = open( screen );
			list( first ).findViewHolderForAdapterPosition( 0 ).itemView.performClick();
			pump();
			click( first, R.id.pause );
			assertTrue( player.isPaused() );

			// The new instance binds to the same paused player, as a screen coming back would.
			ActivityController<? extends Activity> again = Robolectric.buildActivity( screen, new Intent( first, screen ) ).setup();
			// Registered in screens so that close() tears it down with the first instance.
			screens.add( again );
			Activity activity = again.get();
			pump();
			// Moving the clock 600 ms lets the blink's posted work run before visibility is
			// checked.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
			assertEquals( screen.getName(), View.INVISIBLE, activity.findViewById( R.id.time_current ).getVisibility() );

			click( activity, R.id.play );
			assertTrue( player.isPlaying() );
			// After Play, the clock moves twice as far, so a blink still running would have had
			// time to hide the view again.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1200 ) );
			assertEquals( View.VISIBLE, activity.findViewById( R.id.time_current ).getVisibility() );
		}
	}
}
