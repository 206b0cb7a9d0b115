/*
 * Shows the app's screens as a list under a header, titled from TITLES, and opens the one tapped.
 * TITLES and SCREENS are parallel arrays: a click's id picks the class from SCREENS at the same
 * index whose title was shown. The opening is handed to the interstitial helper as a Runnable
 * rather than done directly. The other overrides only configure the base activity: toolbar on, not
 * a detail screen, its parent classes and its analytics names.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's screens by their titles and opens the chosen one.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
	private static ParentChecker parentChecker = new ParentChecker();

	// The screens, in the order of the list
	private static final int[] TITLES = {R.string.Audio304467_activity_title, R.string.Audio304468_activity_title, R.string.Audio304471_activity_title, R.string.Audio304472_activity_title,
			R.string.Audio304473_activity_title, R.string.Audio314586_activity_title, R.string.Audio314595_activity_title, R.string.Html90805_activity_title, R.string.Market243905_activity_title};
	/**
	 * Must keep the same length and order as TITLES; a screen added to one array goes at the same
	 * index in the other.
	 */
	private static final Class<?>[] SCREENS = {Audio304467.class, Audio304468.class, Audio304471.class, Audio304472.class, Audio304473.class,
			Audio314586.class, Audio314595.class, Html90805.class, Market243905.class};
	private final InterstitialHelperBase interstitial = new InterstitialHelper();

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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			// Each title is looked up once, when the screen is created.
			titles[i] = getString(TITLES[i]);
		}
		ListView list = (ListView) findViewById(R.id.list);
		// The header is added before setAdapter and is not selectable, so it takes no clicks, and
		// each row's id stays its index in titles (0 for the first screen).
		list.addHeaderView(getLayoutInflater().inflate(R.layout.home_header, list, false), null, false);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the position in the list of screens, after the header
		final Class<?> screen = SCREENS[(int) id];
		// Work that must follow the tap is kept in this Runnable, which goes to the interstitial
		// helper.
		interstitial.show(this, new Runnable() {
			@Override
			public void run() {
				// Market243905 is not started as an activity; its own runIntent is called with
				// this screen instead.
				if (screen == Market243905.class) {
					new Market243905().runIntent(HomeActivity.this);
				} else {
					startActivity(new Intent(HomeActivity.this, screen));
				}
			}
		});
	}
}
