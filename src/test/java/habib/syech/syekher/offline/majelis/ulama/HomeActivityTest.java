/*
 * Robolectric tests of HomeActivity's list and header. The first test clicks each entry after the
 * headers and matches the entry's text to the title string of the activity that it starts. The
 * second test adds resolvers one at a time to show the store entry falling back from the market
 * link to the web page and then to a toast. The third checks at two screen widths that the header
 * picture fills the list width with its aspect ratio kept.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheScreensAndOpensEach() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertFalse(home.isParentReachable());
		ListView list = (ListView) home.findViewById(R.id.list);
		// Starting after the header views keeps positions on the data entries.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			list.performItemClick(null, i, list.getItemIdAtPosition(i));
			Intent started = shadowOf(home).getNextStartedActivity();
			assertNotNull(started);
			// The store entry opens the store, not a screen of the app
			String screen = started.getComponent() == null ? ".Market243905" : started.getComponent().getShortClassName();
			assertEquals(String.valueOf(list.getItemAtPosition(i)),
					home.getString(home.getResources().getIdentifier(
							screen.substring(1) + "_activity_title",
							"string", home.getPackageName())));
		}
	}

	@Test
	public void storeEntryOpensTheStoreElseItsWebPageElseToasts() {
		// With checkActivities on, starting an intent that nothing resolves fails, which lets the
		// toast path run before any resolver is added.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		String page = "details?id=" + home.getPackageName();
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page));
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + page));

		clickStore(home);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		resolvable(home, web);
		clickStore(home);
		// With only the web intent resolvable, the web page opens; once the market intent also
		// resolves, it is chosen first.
		assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());

		resolvable(home, market);
		clickStore(home);
		assertEquals(market.getData(), shadowOf(home).getNextStartedActivity().getData());
	}

	@Test
	public void headerPictureKeepsItsAspectRatioAtTwoScreenWidths() {
		for (String qualifiers : new String[] {"w320dp-h480dp", "w640dp-h480dp"}) {
			RuntimeEnvironment.setQualifiers(qualifiers);
			HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = (ListView) home.findViewById(R.id.list);
			ImageView header = (ImageView) list.getChildAt(0);
			Drawable picture = header.getDrawable();
			assertEquals(list.getWidth(), header.getWidth());
			// Integer arithmetic, so the height must equal the truncated result; for example,
			// width 320 with a 640 by 200 picture gives 100.
			assertEquals(header.getWidth() * picture.getIntrinsicHeight() / picture.getIntrinsicWidth(), header.getHeight());
		}
	}

	private static void clickStore(HomeActivity home) {
		ListView list = (ListView) home.findViewById(R.id.list);
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			// Every entry whose text equals the store title is clicked.
			if (home.getString(R.string.Market243905_activity_title).equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void resolvable(HomeActivity home, Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// The package name comes from the scheme, giving "store.market" and "store.http", so each
		// intent has its own resolver.
		info.activityInfo.packageName = "store." + intent.getScheme();
		info.activityInfo.name = "Viewer";
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
