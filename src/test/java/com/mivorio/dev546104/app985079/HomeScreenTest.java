package com.mivorio.dev546104.app985079;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
	@Test
	public void listsTheScreensByTitleAndOpensTheTappedOne()
	{
		Activity000 home = Robolectric.buildActivity( Activity000.class ).setup().get();
		ListView list = (ListView)( (ViewGroup)home.findViewById( android.R.id.content ) ).getChildAt( 0 );

		String[] classes = home.getResources().getStringArray( R.array.activity_000_classes );
		assertEquals( classes.length, list.getAdapter().getCount() );
		assertEquals( home.getString( R.string.Website743087_activity_title ), list.getAdapter().getItem( classes.length - 1 ).toString() );

		shadowOf( list ).performItemClick( classes.length - 1 );
		Intent started = shadowOf( home ).getNextStartedActivity();
		assertEquals( classes[classes.length - 1], started.getComponent().getClassName() );
	}
}
