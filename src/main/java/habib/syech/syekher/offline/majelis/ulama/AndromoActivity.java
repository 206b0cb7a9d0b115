package habib.syech.syekher.offline.majelis.ulama;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content through the no-argument
 * setContentView() hook, sets up the toolbar and takes the up arrow to the parent screen named
 * in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * Called once the screen is created, with the toolbar's background and foreground colours;
	 * -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int background, int foreground) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkChecker.init(this);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass onCreate has returned, so the views it inflates are there.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether the screen's parent, the first class of getParentClassNamesArray(), is a
	 * screen of this app.
	 */
	public static class ParentChecker {

		public ParentChecker() {
		}

		public boolean isReachable(Activity activity, String themeKey) {
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			return parents.length > 0 && !parents[0].equals(activity.getClass().getName())
					&& new Intent().setClassName(activity, parents[0])
							.resolveActivity(activity.getPackageManager()) != null;
		}
	}
}
