/*
 * Shows bundled or saved HTML content in a WebView inside an activity with a toolbar, options menu
 * and ad layout. onCreate configures the WebView with PageWebViewClient and ChromeWebClient, then
 * loads an asset path from the navigation-page extra, the saved WebView state, or the default
 * content string. PageWebViewClient routes each navigation through handleUrl, which sends special
 * schemes to other apps through intents and lets other URLs load in place. handleUrl remembers the
 * last handled URL in lastUrl, so an about:blank navigation can replay or reload it.
 * ChromeWebClient's geolocation prompt may park its callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it under request code 1.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html90805 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult treats any denied entry as a denial of the whole prompt.
	 */
	private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	
	// Parent reachability checker
	private static ParentChecker parentHelper = new ParentChecker();
	
	// Resolved parent index (resolved once in onCreate)
	int parentIndex = -1;

	// Members
	private int currentIndex = -1;
	/**
	 * When true, handleUrl skips the sms branch and sends any URL that is not navigable to an
	 * external app instead of loading it here.
	 */
	private boolean externalHandling = false;
	private boolean pageLoading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and every page prompt is denied at once
	 * without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
	 * the on-screen zoom buttons are hidden either way.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation request, held between the page prompt and onRequestPermissionsResult and
	 * cleared once answered there; a second prompt before the answer overwrites it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Views
	WebView webView;

	// Menu items (for action bar updates)
	MenuItem refreshItem;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html90805_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or loaded; the about:blank branch of handleUrl parses it to replay a
		 * special-scheme link or reload the page.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		@TargetApi (Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer overload that forwards the request URL straight to handleUrl, without the
			// empty check done by the string overload.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL returns true so the WebView loads nothing, and lastUrl takes
			// that null or empty value.
			boolean result = true;

			if (url != null && !url.equals("")) {
				result = handleUrl(view, Uri.parse(url));
			} else {
				// empty URL (just drop it and do nothing)
				lastUrl = url;
			}

			return result;
		}

		/**
		 * Returns true when the URL was dealt with here (intent, toast or reload) and false to let
		 * the WebView load it. Branches are tested in order, so scheme checks win over
		 * externalHandling. Example: "mailto:a" goes to launchIntentWithFallback with ACTION_VIEW
		 * and returns true; an https URL with externalHandling false reaches the final else, sets
		 * lastUrl and returns false.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			/*
			 * Special schemes are passed to external apps; everything else is loaded in the web view,
			 * unless external handling is specified.
			 */
			boolean result = true;
			String uriScheme = uri.getScheme();
			String originalUrl = uri.toString();
			String candidateUrl = null;

			if (UriChecks.isInternal(uri)) {
				if (!IntentUtils.openUri(Html90805.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)),
							Toast.LENGTH_SHORT
					).show();
				}
				lastUrl = uri.toString();
			}

			else if ("tel".equals(uriScheme)) {
				// ACTION_DIAL opens the dialer with the extracted number filled in without placing
				// the call.
				Uri target = UriConverter.toIntent(UriChecks.getPhoneNumber(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, target, R.string.dialer_not_available);
			}

			else if (!externalHandling && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
				Uri target = UriConverter.toIntent(uri, 5432);
				launchUriIntent(target, uriScheme);
			}

			else if ("mailto".equals(uriScheme)) {
				Uri target = UriConverter.toIntent(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_email_clients_configured);
			}

			else if ("geo".equals(uriScheme)) {
				Uri target = UriConverter.toIntent(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_map_location);
			}

			else if ("market".equals(uriScheme)) {
				Uri target = UriConverter.toIntent(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_market_link);
			}

			else if ("vnd.youtube".equals(uriScheme)) {
				Uri target = UriConverter.toIntent(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_url);
			}

			/*
			 * With external handling, links that are not loaded here are opened in an external app.
			 */
			else if (externalHandling) {
				Uri sanitizedUri = null;

				// Any exception from the check, the conversion or the launch lands in the catch
				// below, which toasts and sets lastUrl to the URL reached so far.
				try {
					if (UriChecks.isNavigable(uri)) {
						lastUrl = originalUrl;
						// Navigable URLs still load in the WebView even under external handling.
						result = false;
					} else {
						sanitizedUri = UriConverter.toWebUri(uri);
						candidateUrl = sanitizedUri.toString();

						try {
							IntentUtils.openExternal(view.getContext(), candidateUrl);
						} catch (android.content.ActivityNotFoundException e) {
							Toast.makeText(
									getApplicationContext(),
									R.string.no_app_found_to_open_url,
									Toast.LENGTH_SHORT
							).show();
						}

						lastUrl = candidateUrl;
					}
				} catch (Exception e) {
					// Failed to open link
					if (UriChecks.isNavigable(uri)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.formatDisplayString(UriChecks.getDisplayString(uri))),
								Toast.LENGTH_SHORT
						).show();

						lastUrl = originalUrl;
					} else {
						if (sanitizedUri != null) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url, UriChecks.getDisplayString(sanitizedUri)),
									Toast.LENGTH_SHORT
							).show();

							lastUrl = candidateUrl;
						} else {
							Toast.makeText(
									getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT
							).show();

							lastUrl = originalUrl;
						}
					}
				}
			}

			else if ("file:///android_asset/webkit/".equals(originalUrl)) {
				// Returning false lets the WebView load this asset path itself, leaving lastUrl
				// unchanged.
				result = false;
			}

			/*
			 * about:blank: re-handle the previous URL if it used a special scheme, otherwise reload it.
			 */
			else if ("about:blank".equalsIgnoreCase(originalUrl)) {
				Uri lastUri = Uri.parse(lastUrl);
				String lastUriScheme = null;

				// Determine if we should re-handle this as an event or reload the URL
				if (lastUri != null) {
					lastUriScheme = lastUri.getScheme();
				}

				// The recursive call passes the previous URI, so a dialer, mail or store intent is
				// launched again; otherwise lastUrl is reloaded. result stays true, so about:blank
				// itself is never loaded.
				boolean reHandle = ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme)
						|| "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme));

				if (reHandle) {
					handleUrl(view, lastUri);
				} else {
					// just reload
					view.loadUrl(lastUrl);
				}
			}

			/*
			 * Otherwise let the web view load it
			 */
			else {
				lastUrl = originalUrl;
				result = false;
			}

			return result;
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// onPageStarted appears to indicate the loader has a new URL to load
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// onPageFinished appears to indicate the loader is stopped looking for new URLs to load
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to storage each time a page finishes.
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * Launch an intent built for a URI, returning true if successful. Updates lastUrl and displays generic error
		 * toast on failure.
		 * @param uri URI to open
		 * @param uriScheme URI scheme
		 * @return true if successful
		 */
		private boolean launchUriIntent(Uri uri, String uriScheme) {
			boolean result = false;
			// lastUrl is set before the attempt, so it records the URI even when the launch fails.
			lastUrl = uri.toString();

			try {
				// Any exception, not just a missing activity, ends in the generic toast and a
				// false result.
				Intent intent = IntentUtils.createIntent(uri, uriScheme);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT
				).show();
			}

			return result;
		}

		/**
		 * Launch an intent with default error message handling. Updates lastUrl and displays supplied
		 * error string if supplied ID is non-zero.
		 * @param action the intent's action
		 * @param uri the intent's data
		 * @param failureErrorMessageId if non-zero, toast will be displayed with this message id
		 * @return true if intent launched
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int failureErrorMessageId) {
			boolean result = false;
			lastUrl = uri.toString();

			try {
				Intent targetIntent = new Intent(action, uri);
				startActivity(targetIntent);
				result = true;
			} catch (Exception e) {
				// A zero id suppresses the toast; each call site in this class passes a string
				// resource.
				if (failureErrorMessageId != 0) {
					Toast.makeText(
							getApplicationContext(),
							failureErrorMessageId,
							Toast.LENGTH_SHORT
					).show();
				}
			}

			return result;
		}
	}

	private final class ChromeWebClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, for example 5000000 estimated bytes gives a
			// 10000000 byte quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// The final false tells the WebView not to retain this decision for the origin.
				callback.invoke(origin, false, false);
			} else {
				// Check for permissions for Android >= 6.0
				if (ContextCompat.checkSelfPermission(Html90805.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html90805.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions already granted, so the origin is allowed without any
					// dialog.
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// If the platform asks for a rationale, a dialog explains first: OK requests
					// the permissions, while Cancel or dismissing denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html90805.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html90805.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String dlgMessage = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html90805.this, LOCATION_PERMISSIONS, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html90805.this)
								.setMessage(dlgMessage)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						// Otherwise permissions are requested directly and the answer arrives in
						// onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html90805.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resolve the parent index once
		if (this.parentIndex == -1) {
			this.parentIndex = ActivityIdResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html90805_activity_title);

		/*
		 * Controls
		 */
		CookieSyncManager.createInstance(this);

		// The webview for displaying the article
		webView = (WebView) findViewById(R.id.webView1);

		// Configure web view
		webView.setWebChromeClient(new ChromeWebClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage goes under the app's data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Enable mixed content for Android Lollipop
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugin support
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Enable zoom support for page
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom stays enabled when zoomEnabled is
		// true.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app that views the URL with its MIME type; if none exists,
		// the URL is opened externally through IntentUtils.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hand the download to an app that can view it
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openExternal(webView.getContext(), url);
				}
			}

		});

		// getStringExtra returns null when the extra is absent, which the check below treats like
		// an empty page.
		String requestedPage = "";

		Intent intent = getIntent();

		if (intent != null) {
			requestedPage = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.NAVIGATION_PAGE");
		}

		// Without a page extra, saved WebView state wins over the default content. Otherwise the
		// extra is appended directly to the asset prefix, so "/a.html" loads the a.html asset
		// under the Html90805 folder.
		if ((requestedPage == null) || requestedPage.equals("")) {
			if (savedInstanceState != null) {
				// Restore saved state
				webView.restoreState(savedInstanceState);
			} else {
				// Start from HTML
				webView.loadUrl(getString(R.string.Html90805_webview_content));
			}
		} else {
			webView.loadUrl("file:///android_asset/Html90805" + requestedPage);
		}

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves only the WebView's history state; onCreate restores it when no page extra is given.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the web view state
		webView.saveState(outState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// refreshItem is kept for the page callbacks; if a load started before the menu existed,
		// it is expanded now.
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Save a reference to the refresh item
		refreshItem = menu.findItem(R.id.refresh);

		// Update menu based on refresh status
		if (pageLoading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh item reloads the current page; every other item goes to the superclass.
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first, and only when none remains does the superclass
		// handle the key.
		boolean result = true;

		// Handle webview back
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// When no geolocation request is pending, case 1 falls through to default and the
		// superclass handles the result.
		switch (requestCode) {
			case 1:
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// granted stays true only if the results are non-empty and every entry is
					// granted; an empty array, as from a cancelled request, denies.
					boolean granted = true;

					if (grantResults.length > 0) {
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					} else {
						granted = false;
					}

					// Answers the stored prompt, then clears it so a later result cannot invoke
					// the same callback.
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Updates the refresh item while a page is loading.
	 */
	protected final void updateRefreshItem() {
		// The expanded action view marks the refresh item while loading; onPageFinished collapses
		// it.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Calls a no-argument public WebView method by name through reflection and ignores a missing
	 * method or any failure of the call.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// WebView pause and resume, together with cookie syncing, follow the activity lifecycle.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
}
