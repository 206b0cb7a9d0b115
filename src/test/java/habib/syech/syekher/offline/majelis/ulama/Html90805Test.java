/*
 * Robolectric tests of the Html90805 web page screen. Each test opens the screen through open(),
 * which clicks the home screen row whose text is the screen's title, takes the started intent, can
 * add the page extra, and builds the activity. The tests then drive the web view client, the
 * download listener, the menu and the back key, and check what is loaded, started or toasted.
 * asset() and links() read the bundled start page, so the link checks follow the shipped HTML
 * rather than fixed strings.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html90805Test {

	/** Opens the web page screen from the home screen, with the page extra when one is given. */
	private static Html90805 open(String page) {
		// setupActivity takes the home screen through create, start and resume, so its list
		// already has an adapter when it is searched.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		int position = 0;
		// The loop has no bound of its own: it stops only at the row whose text equals the title.
		while (!home.getString(R.string.Html90805_activity_title).equals(list.getAdapter().getItem(position))) {
			position++;
		}
		// Clicking the row, rather than building an intent by hand, makes the test follow the home
		// screen's own routing; getNextStartedActivity then hands back the intent that click
		// started.
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		if (page != null) {
			// The extra goes on after the click so a test can point the screen at another asset
			// page, as pageExtraOpensThatAssetPage does.
			intent.putExtra("habib.syech.syekher.offline.majelis.ulama.NAVIGATION_PAGE", page);
		}
		Html90805 screen = Robolectric.buildActivity(Html90805.class, intent).setup().get();
		// Idling the main looper runs posted work, such as the first page load, before the caller
		// reads the web view.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static String asset(Html90805 screen, String url) throws Exception {
		try (InputStream in = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
			// The "\\A" delimiter makes Scanner return the whole stream as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** The links of the start page, relative ones made whole. */
	private static List<String> links(Html90805 screen) throws Exception {
		String start = screen.getString(R.string.Html90805_webview_content);
		List<String> links = new ArrayList<>();
		// Only double-quoted href values are matched.
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(asset(screen, start));
		while (m.find()) {
			// A value with a colon counts as absolute, such as a "tel:" link; any other value is
			// joined to the start url's folder. For example, a start url ".../Html90805/a.html"
			// and "b.html" give ".../Html90805/b.html".
			links.add(m.group(1).contains(":") ? m.group(1) : start.substring(0, start.lastIndexOf('/') + 1) + m.group(1));
		}
		return links;
	}

	@Test
	public void startPageLoads() throws Exception {
		Html90805 screen = open(null);
		assertEquals(screen.getString(R.string.Html90805_activity_title), screen.getTitle());
		String url = shadowOf(screen.webView).getLastLoadedUrl();
		assertEquals(screen.getString(R.string.Html90805_webview_content), url);
		// The start page must hold links for the tests that call links() to have anything to
		// check.
		assertTrue(asset(screen, url).contains("<a href="));
	}

	@Test
	public void secondPageOpensInPlaceAndBackReturns() throws Exception {
		Html90805 screen = open(null);
		ShadowWebView web = shadowOf(screen.webView);
		String start = web.getLastLoadedUrl();
		// The first link of the start page is taken as the second page, so it must be a relative
		// asset page with an h1.
		String second = links(screen).get(0);
		assertTrue(asset(screen, second).contains("<h1>"));
		// False means the client leaves the url to the web view to load in place, and the next
		// line checks that no activity was started.
		assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(screen.webView, second));
		assertNull(shadowOf(screen).getNextStartedActivity());
		// The web view loads it in place, after the start page.
		web.pushEntryToHistory(start);
		// The shadow web view does not navigate by itself, so the history is built by hand, and
		// back must return to its first entry.
		web.pushEntryToHistory(second);
		// True means the screen used the back key itself: it must step back in the web view
		// instead of finishing.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(start, screen.webView.getUrl());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void specialLinksOpenTheirAppsOrShowTheirToasts() throws Exception {
		Html90805 screen = open(null);
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		// Maps each special scheme to the intent action expected when an app can take it, and to
		// the toast expected when none can.
		Map<String, String> actions = new HashMap<>();
		Map<String, Integer> toasts = new HashMap<>();
		actions.put("tel", Intent.ACTION_DIAL);
		toasts.put("tel", R.string.dialer_not_available);
		actions.put("mailto", Intent.ACTION_VIEW);
		toasts.put("mailto", R.string.no_email_clients_configured);
		actions.put("geo", Intent.ACTION_VIEW);
		toasts.put("geo", R.string.no_app_found_to_open_map_location);
		actions.put("market", Intent.ACTION_VIEW);
		toasts.put("market", R.string.no_app_found_to_open_market_link);
		actions.put("vnd.youtube", Intent.ACTION_VIEW);
		toasts.put("vnd.youtube", R.string.no_app_found_to_open_url);
		actions.put("sms", Intent.ACTION_VIEW);
		toasts.put("sms", R.string.no_app_found_to_open_url);
		// seen counts the links with a mapped scheme, so the closing check needs exactly as many
		// such links as there are map entries.
		int seen = 0;
		for (String link : links(screen)) {
			String scheme = Uri.parse(link).getScheme();
			if (!actions.containsKey(scheme)) {
				continue;
			}
			seen++;
			// With activity checks off, Robolectric records the started intent even though no app
			// resolves it.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
			assertTrue(client.shouldOverrideUrlLoading(screen.webView, link));
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(actions.get(scheme), started.getAction());
			// A phone number goes without its separators.
			assertEquals(scheme, started.getScheme());
			// Only spaces are removed in the expected part: for example, "tel:0812 345" is
			// expected as "0812345".
			assertEquals(Uri.parse(link).getSchemeSpecificPart().replace(" ", ""), started.getData().getSchemeSpecificPart());
			// With checks on, starting an unresolved intent throws ActivityNotFoundException, so
			// the screen must catch it, start nothing and show the scheme's toast instead.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			assertTrue(client.shouldOverrideUrlLoading(screen.webView, link));
			assertNull(shadowOf(screen).getNextStartedActivity());
			assertEquals(screen.getString(toasts.get(scheme)), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(actions.size(), seen);
	}

	@Test
	public void emptyUrlIsDropped() {
		Html90805 screen = open(null);
		ShadowWebView web = shadowOf(screen.webView);
		// Both the empty url and null are reported as handled, so the web view loads neither, and
		// the last loaded url stays the start page.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(screen.webView, ""));
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(screen.webView, (String) null));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.Html90805_webview_content), web.getLastLoadedUrl());
	}

	@Test
	public void refreshItemShowsTheLoadAndReloads() {
		Html90805 screen = open(null);
		ShadowWebView web = shadowOf(screen.webView);
		// Calling the client's callbacks directly stands in for a real load: onPageStarted must
		// expand the refresh item's action view and onPageFinished must collapse it.
		web.getWebViewClient().onPageStarted(screen.webView, web.getLastLoadedUrl(), null);
		assertTrue(screen.refreshItem.isActionViewExpanded());
		web.getWebViewClient().onPageFinished(screen.webView, web.getLastLoadedUrl());
		assertFalse(screen.refreshItem.isActionViewExpanded());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// The refresh item must reload the current page exactly once.
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void pageExtraOpensThatAssetPage() throws Exception {
		Html90805 screen = open("/page2.html");
		String url = shadowOf(screen.webView).getLastLoadedUrl();
		// The extra's value, which starts with a slash, is added to the screen's asset folder:
		// "/page2.html" gives ".../Html90805/page2.html".
		assertEquals("file:///android_asset/Html90805/page2.html", url);
		assertTrue(asset(screen, url).contains("Second Page"));
	}

	@Test
	public void downloadGoesToAViewerOfItsTypeOrElseToABrowser() throws Exception {
		Html90805 screen = open(null);
		// Here unresolved activities fail, so which intent the download listener sends depends on
		// the apps registered below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager packages = shadowOf(screen.getPackageManager());
		String url = "https://example.com/talk.pdf";
		// A browser that takes any https VIEW without a data type.
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		browser.addDataScheme("https");
		ComponentName browserApp = new ComponentName("web.browser", "web.browser.Browser");
		packages.addActivityIfNotPresent(browserApp);
		packages.addIntentFilterForActivity(browserApp, browser);

		// With only the browser registered, the listener must send the url with no type; the empty
		// user agent and disposition and the length of 100 are not checked.
		shadowOf(screen.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 100);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(url, started.getDataString());
		assertNull(started.getType());

		// Once a viewer declares application/pdf, the typed intent resolves, and the listener must
		// now set the type.
		IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
		viewer.addCategory(Intent.CATEGORY_DEFAULT);
		viewer.addDataScheme("https");
		viewer.addDataType("application/pdf");
		ComponentName viewerApp = new ComponentName("pdf.viewer", "pdf.viewer.Viewer");
		packages.addActivityIfNotPresent(viewerApp);
		packages.addIntentFilterForActivity(viewerApp, viewer);
		shadowOf(screen.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 100);
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals(url, started.getDataString());
		assertEquals("application/pdf", started.getType());
	}
}
