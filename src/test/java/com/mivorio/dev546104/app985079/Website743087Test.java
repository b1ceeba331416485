/*
 * Tests the Website743087 screen, which is opened by clicking its entry on the Activity000 home
 * list, so every test starts with the start page loaded. Each test drives the WebViewClient that
 * the screen installed directly, and then reads the Robolectric shadows for the loaded URL,
 * started intents, toasts, dialogs and back history. The cases cover site links and app links,
 * missing apps, the refresh spinner, back navigation, a lost renderer, and retrying a failed page.
 */
package com.mivorio.dev546104.app985079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class Website743087Test
{
	private static final String START = "file:///android_asset/Website743087/index.html";
	private static final String PAGE2 = "file:///android_asset/Website743087/page2.html";

	// Each app link, the action it is handed on with, and the message shown when no app takes it.
	private static final String[][] APP_LINKS = {
		{ "https://www.example.com/", Intent.ACTION_VIEW, "Failed to open https://www.example.com/" },
		{ "tel:+15555550100", Intent.ACTION_DIAL, "No phone dialer is available." },
		{ "mailto:info@example.com", Intent.ACTION_VIEW, "No email app is set up." },
		{ "geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "No app found to show this map location." },
		{ "market://details?id=com.example.app", Intent.ACTION_VIEW, "No app store found to open this link." },
	};

	private Website743087 screen;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void openFromHomeScreen()
	{
		Activity000 home = Robolectric.buildActivity( Activity000.class ).setup().get();
		String[] classNames = home.getResources().getStringArray( R.array.activity_000_classes );
		// Clicks the home list at the position of this screen's class name in the resource array,
		// so the array's order decides which row opens it.
		home.onItemClick( null, null, Arrays.asList( classNames ).indexOf( Website743087.class.getName() ), 0 );
		// Builds the screen from the very intent the home screen started, extras included.
		screen = Robolectric.buildActivity( Website743087.class, shadowOf( home ).getNextStartedActivity() ).setup().get();
		// Runs work posted to the main looper before the WebView and its client are read.
		shadowOf( getMainLooper() ).idle();
		webView = screen.findViewById( R.id.webView1 );
		client = shadowOf( webView ).getWebViewClient();
	}

	@Test
	public void startPageAndDeepLinkLoadFromTheScreensAssets() throws Exception
	{
		assertEquals( START, shadowOf( webView ).getLastLoadedUrl() );
		assertEquals( "Website 743087", screen.getTitle().toString() );

		// The page extra is resolved against the screen's asset folder, so "/page2.html" must load
		// PAGE2.
		Intent deepLink = new Intent( screen, Website743087.class ).putExtra( "com.mivorio.dev546104.app985079.NAVIGATION_PAGE", "/page2.html" );
		Website743087 linked = Robolectric.buildActivity( Website743087.class, deepLink ).setup().get();
		assertEquals( PAGE2, shadowOf( (WebView)linked.findViewById( R.id.webView1 ) ).getLastLoadedUrl() );
		for ( String page : new String[] { START, PAGE2 } )
		{
			linked.getAssets().open( page.substring( "file:///android_asset/".length() ) ).close();
		}
	}

	@Test
	public void siteLinkStaysInWebView()
	{
		// Returning false lets the WebView load the page itself, and no activity may be started.
		assertFalse( client.shouldOverrideUrlLoading( webView, PAGE2 ) );
		assertNull( shadowOf( screen ).getNextStartedActivity() );
	}

	@Test
	public void appLinksGoToTheirApps()
	{
		for ( String[] link : APP_LINKS )
		{
			// Returning true means the screen handled the link by starting an app instead of
			// loading it.
			assertTrue( link[0], client.shouldOverrideUrlLoading( webView, link[0] ) );
			Intent started = shadowOf( screen ).getNextStartedActivity();
			assertEquals( link[0], link[1], started.getAction() );
			// The data string can be percent-encoded, so it is decoded before it is compared with
			// the raw link.
			assertEquals( link[0], Uri.decode( started.getDataString() ) );
		}
	}

	@Test
	public void appLinkWithoutAppShowsMessage()
	{
		// With activity checking on, starting an intent that no activity resolves throws
		// ActivityNotFoundException, which drives the screen into its message path.
		shadowOf( screen.getApplication() ).checkActivities( true );
		for ( String[] link : APP_LINKS )
		{
			assertTrue( link[0], client.shouldOverrideUrlLoading( webView, link[0] ) );
			assertNull( link[0], shadowOf( screen ).getNextStartedActivity() );
			assertEquals( link[0], link[2], ShadowToast.getTextOfLatestToast() );
		}
	}

	@Test
	public void refreshShowsSpinnerWhileLoadingAndReloads()
	{
		client.onPageStarted( webView, PAGE2, null );
		assertTrue( screen.refreshItem.isActionViewExpanded() );
		client.onPageFinished( webView, PAGE2 );
		assertFalse( screen.refreshItem.isActionViewExpanded() );

		shadowOf( screen ).clickMenuItem( R.id.refresh );
		// Refresh loads PAGE2, which was reported only through onPageStarted, while the WebView's
		// own last load was START; so the URL it loads comes from the client callbacks.
		assertEquals( PAGE2, shadowOf( webView ).getLastLoadedUrl() );
	}

	@Test
	public void backGoesBackInPageHistoryThenLeaves()
	{
		shadowOf( webView ).pushEntryToHistory( START );
		shadowOf( webView ).pushEntryToHistory( PAGE2 );
		pressBack();
		// The first press goes back one history entry and leaves the screen open.
		assertEquals( 1, shadowOf( webView ).getGoBackInvocations() );
		assertFalse( screen.isFinishing() );
		pressBack();
		// With only START left in history, the second press finishes the screen.
		assertTrue( screen.isFinishing() );
	}

	@Test
	public void backLeavesOnceTheRendererIsGone()
	{
		shadowOf( webView ).pushEntryToHistory( START );
		shadowOf( webView ).pushEntryToHistory( PAGE2 );
		// Returning true marks the lost renderer as handled; back then finishes the screen even
		// though two history entries remain.
		assertTrue( client.onRenderProcessGone( webView, null ) );
		pressBack();
		assertTrue( screen.isFinishing() );
	}

	@Test
	public void failedPageOffersRetry()
	{
		String missing = "file:///android_asset/Website743087/missing.html";
		client.onPageStarted( webView, missing, null );
		// A failed part of the page, not the page itself: nothing is replaced.
		client.onReceivedError( webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://cdn.example.com/a.js" );
		assertEquals( START, shadowOf( webView ).getLastLoadedUrl() );
		assertNull( ShadowDialog.getLatestDialog() );

		client.onReceivedError( webView, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", missing );
		// A failure of the page itself replaces it with a blank page and shows a retry dialog.
		assertEquals( "about:blank", shadowOf( webView ).getLastLoadedUrl() );
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// Runs any work the retry click posted before the loaded URL is checked.
		shadowOf( getMainLooper() ).idle();
		assertEquals( missing, shadowOf( webView ).getLastLoadedUrl() );

		// Refresh also reloads the failed page, not the blank one shown in its place.
		shadowOf( screen ).clickMenuItem( R.id.refresh );
		assertEquals( missing, shadowOf( webView ).getLastLoadedUrl() );
	}

	private void pressBack()
	{
		// Sends a full down/up pair, as a real key press would, so handling on either event is
		// reached.
		screen.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		screen.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
	}
}
