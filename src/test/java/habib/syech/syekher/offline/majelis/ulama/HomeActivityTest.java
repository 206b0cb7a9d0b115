package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheScreensAndOpensEach() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertFalse(home.isParentReachable());
		ListView list = (ListView) home.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.performItemClick(null, i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertNotNull(started);
			assertEquals(String.valueOf(list.getAdapter().getItem(i)),
					home.getString(home.getResources().getIdentifier(
							started.getComponent().getShortClassName().substring(1) + "_activity_title",
							"string", home.getPackageName())));
		}
	}
}
