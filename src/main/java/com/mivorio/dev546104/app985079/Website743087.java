/*
 * Hosts a WebView that shows a bundled page, a deep-linked asset page or a restored session, and
 * decides for each link whether the WebView loads it or an outside app opens it.
 * PageClient.handleUrl routes links by scheme and by the externalLinks flag, records the last
 * handled link in lastUrl, and replays it when about:blank is requested. ChromeClient and
 * onRequestPermissionsResult share geoCallback and geoOrigin to answer a geolocation prompt after
 * the runtime permission round trip. Page events set loading and currentUrl, which drive the
 * refresh menu item, the error dialog and Retry, while onPause and onResume forward lifecycle
 * calls to the WebView and cookie sync.
 */
package com.mivorio.dev546104.app985079;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;

public class Website743087 extends MivorioActivity
{
	/**
	 * Both permissions are requested together with request code 1. Location is allowed only if
	 * every returned result is granted.
	 */
	private static String [] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	private static MivorioActivity.NavigationHelper reachabilityChecker = new MivorioActivity.NavigationHelper();

	WebView webView;
	MenuItem refreshItem;

	/**
	 * -1 marks the ad config as not yet read. onCreate fills it once.
	 */
	int adConfigId = -1;
	private int unusedCounter = -1;
	/**
	 * externalLinks, geolocationEnabled and zoomEnabled keep these initial values, because nothing
	 * in this class assigns them again. With externalLinks false, sms links go to openUriWithApp
	 * and ordinary links stay in the WebView.
	 */
	private boolean externalLinks = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * These hold the pending WebView prompt while the permission dialog is open. They are set in
	 * onGeolocationPermissionsShowPrompt and cleared in onRequestPermissionsResult once the prompt
	 * is answered.
	 */
	private android.webkit.GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Last non-blank URL whose load started. Error handling uses it to ignore failed subresources,
	 * and Retry and refresh use it to reload the failed page.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause. The error dialog is shown only while it is true.
	 */
	private boolean resumed;

	final class ChromeClient extends WebChromeClient
	{
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final android.webkit.GeolocationPermissions.Callback callback)
		{
			// With geolocation off, every prompt is denied at once and the runtime permission is
			// never requested.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// If both permissions are already held, the origin is allowed without a dialog.
			// Passing false as the last argument stops WebView from remembering the answer, so
			// each prompt repeats this check.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website743087.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Website743087.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// The callback is stored before asking, because the answer arrives later in a dialog
			// button or in onRequestPermissionsResult.
			geoCallback = callback;
			geoOrigin = origin;

			// When the system suggests a rationale, an explanation dialog comes first. OK leads to
			// the system request; Cancel or dismissing the dialog denies the origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website743087.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Website743087.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String request = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website743087.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};
				android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Website743087.this);
				alert.setMessage(request).setPositiveButton(android.R.string.ok, cl).setNegativeButton(android.R.string.cancel, cl).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						geoCallback.invoke(geoOrigin, false, false);
					}
				});
				alert.create().show();
				return;
			} else {
				// Without a rationale, the system request starts directly. Its result comes back
				// with request code 1.
				ActivityCompat.requestPermissions(Website743087.this, locationPermissions, 1);
				return;
			}
		}
	}

	final class PageClient extends WebViewClient
	{
		/**
		 * Last URL that handleUrl routed, or null after an empty legacy override. An about:blank
		 * request replays it instead of showing a blank page.
		 */
		String lastUrl = "";

		private void handleLoadError(final WebView view, String url)
		{
			// Only react to failures of the page currently being shown
			if (currentUrl == null || !currentUrl.equals(url))
				return;

			view.loadUrl("about:blank");

			// The blank page is loaded even in the background, but the dialog is shown only to a
			// visible activity that is not closing.
			if (!resumed || isFinishing())
				return;

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website743087.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		/**
		 * Records lastUrl before trying. Any exception from building or starting the intent shows
		 * a toast and returns false.
		 */
		private boolean openUriWithApp(android.net.Uri uri, String originalUri)
		{
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, originalUri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A toastMessageResourceId of 0 makes a failed start silent. The method returns true only
		 * when startActivity did not throw.
		 */
		private boolean startIntentWithFallback(String action, android.net.Uri uri, int toastMessageResourceId)
		{
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (toastMessageResourceId != 0) {
					android.widget.Toast.makeText(getApplicationContext(), toastMessageResourceId, android.widget.Toast.LENGTH_SHORT).show();
				}
				return false;
			}

			return true;
		}

		/**
		 * Returning true stops the WebView from loading the link; returning false lets it load.
		 * Checks run in order: forced external browser, then fixed app schemes, then the
		 * externalLinks policy.
		 */
		private boolean handleUrl(final WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String originalUri = uri.toString();
			boolean forceExternalBrowser = LinkUtils.useExternalBrowser(uri);

			if (forceExternalBrowser) {
				if (!IntentHelper.openInBrowser(Website743087.this, uri)) {
					android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayUrl(uri)), android.widget.Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// A tel link opens the dialer with ACTION_DIAL and true is returned even when no
				// dialer exists, so the WebView never tries to load the number.
				startIntentWithFallback(Intent.ACTION_DIAL, UriHelper.prepareForIntent(LinkUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriWithApp(UriHelper.prepareForIntent(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareForIntent(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareForIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareForIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareForIntent(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Links that LinkUtils allows in the WebView load there; all others are fixed up and
			// sent to an outside app.
			if (externalLinks) {
				Uri fixedUri = null;
				String finalUri = null;

				// An ActivityNotFoundException from openUrl only shows a toast. Any other
				// exception, including one from fixUri, skips to the messages below.
				try {
					if (LinkUtils.shouldOpenInWebView(uri)) {
						lastUrl = originalUri;
						return false;
					}
					fixedUri = UriHelper.fixUri(uri);
					finalUri = fixedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), finalUri);
					} catch (ActivityNotFoundException ex) {
						android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
					}
					lastUrl = finalUri;
					return true;
				} catch (Exception e) {
					// Falls through to the error message below
				}

				// The toast shows the best URL known at the point of failure. WebView-allowed
				// links show the formatted original, a fixed URI shows itself and is recorded, and
				// otherwise the original is shown.
				if (LinkUtils.shouldOpenInWebView(uri)) {
					android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.formatDisplayUrl(LinkUtils.getDisplayUrl(uri))), android.widget.Toast.LENGTH_SHORT).show();
				} else if (fixedUri != null) {
					android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayUrl(fixedUri)), android.widget.Toast.LENGTH_SHORT).show();
					lastUrl = finalUri;
					return true;
				} else {
					android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayUrl(uri)), android.widget.Toast.LENGTH_SHORT).show();
				}

				lastUrl = originalUri;
				return true;
			} else {
				// This asset directory URL always loads inside the WebView.
				if ("file:///android_asset/webkit/".equals(originalUri))
					return false;

				if ("about:blank".equalsIgnoreCase(originalUri)) {
					// lastUrl starts as "" and shouldOverrideUrlLoading can set it to null. A null
					// lastUrl gives no Uri, and the else branch covers that case.
					Uri from = lastUrl != null ? android.net.Uri.parse(lastUrl) : null;
					String fromScheme;
					if (from != null)
						fromScheme = from.getScheme();
					else
						fromScheme = "";

					if ("mivorio".equals(fromScheme) || "tel".equals(fromScheme) || "mailto".equals(fromScheme) ||
							"geo".equals(fromScheme) || "market".equals(fromScheme) || "vnd.youtube".equals(fromScheme) ||
							"sms".equals(fromScheme) || "smsto".equals(fromScheme)) {
						handleUrl(view, from);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}

				// An ordinary link is recorded and left to the WebView.
				lastUrl = originalUri;
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Collapsing the action view ends the refresh indicator that onPageStarted expanded,
			// and the sync flushes cookies to storage.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			android.webkit.CookieSyncManager.getInstance().sync();
			// Clearing history on the blank page stops Back from returning to the page that
			// replaced a failed load.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
		{
			// about:blank is excluded, so the error page never overwrites the URL that Retry
			// needs.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			updateRefreshIcon();
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			handleLoadError(view, request.getUrl().toString());
		}

		@TargetApi(android.os.Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The renderer is gone; release the WebView
			if (webView != null) {
				// After the renderer crash the WebView is destroyed and the field becomes null.
				// onKeyDown, refresh, invokeWebViewMethod and onSaveInstanceState all check for
				// null before using it. Returning true reports the crash as handled.
				webView.destroy();
				webView = null;
			}
			return true; // handled, so the app is not killed
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(android.os.Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// An empty or null URL is blocked and stored as lastUrl; this is the only place
			// lastUrl becomes null.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website743087_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (adConfigId == -1) {
			adConfigId = com.mivorio.dev546104.app985079.AdSettings.getAdConfigId(this);
		}
		setToolbarTitle(R.string.Website743087_activity_title);
		// The cookie sync instance must exist before onPageFinished, onPause and onResume call
		// getInstance.
		android.webkit.CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);

		// One flag drives all zoom settings. Display controls stay off, so only pinch zoom
		// appears.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to an app that handles its MIME type. If none exists, the URL is
		// opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener()
		{

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Check for deep-linking and handle accordingly
		String pageUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageUrl = intent.getStringExtra("com.mivorio.dev546104.app985079.NAVIGATION_PAGE");
		}
		if (pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/Website743087" + pageUrl;
			webView.loadUrl(pageUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website743087_webview_content));
			}
		}

		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adHolder);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a page has started loading, so the indicator is expanded
		// here when loading is already true.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			updateRefreshIcon();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adHolder);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first. Only when there is no history left, or the
		// WebView was released, does the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			// Loading currentUrl rather than calling reload() restores a failed page, because
			// after an error the WebView itself shows about:blank.
			case R.id.refresh:
				if (webView != null) {
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Calls a no-argument WebView method by name through reflection. Any lookup or invocation
	 * failure is caught and ignored, so a missing method makes the call do nothing.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}

	/**
	 * The expanded action view marks a page as loading. onPageFinished collapses it again.
	 */
	protected final void updateRefreshIcon()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing pauses while the activity is in the background and restarts in onResume.
		android.webkit.CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults, as from an interrupted request, leaves allowed false. The pending
		// prompt is answered once and then cleared, so a later result for code 1 without a prompt
		// goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allowed = false;
			if (grantResults.length > 0) {
				allowed = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		android.webkit.CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This saved state is what onCreate restores when no deep link is given.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
