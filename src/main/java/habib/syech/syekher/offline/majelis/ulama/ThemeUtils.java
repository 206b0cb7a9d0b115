package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme, for tinting the player controls.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The resource an attribute names, or 0 when the theme has none. */
	static int getAttrResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int id = values.getResourceId(0, 0);
		values.recycle();
		return id;
	}

	static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getPrimaryTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	static int getSecondaryTextColor(Context themed, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
