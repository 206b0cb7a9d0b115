/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each case builds the view from an
 * attribute set and gives it the app picture. The view is placed with MATCH_PARENT in a
 * FrameLayout of the given size, and that FrameLayout is measured with exact specs. The view's
 * measured width and height are then compared with the sizes expected from the picture's shape.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void sizesByWidthHeightBothAndWithinTheAncestor() {
		// The 240x120 picture: a width of 300 gives a height of 150, a height of 100 a width of 200
		assertSize(300, 150, measure(300, 300, "width", false));
		assertSize(200, 100, measure(300, 100, "height", false));
		// Both: the largest fit, 120x60 in 480x60
		assertSize(120, 60, measure(480, 60, "width|height", false));
		// Half the ancestor's 400x400: 200x100 in 200x200
		assertSize(200, 100, measure(400, 400, "width|height", true));
	}

	/** Measures the picture filling an ancestor of the given size. */
	private static View measure(int width, int height, String fitBy, boolean halfOfAncestor) {
		Context context = RuntimeEnvironment.getApplication();
		// fitBy takes "width", "height" or both joined with "|"; these decide which side of the
		// offered space fixes the other.
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitBy, fitBy);
		if (halfOfAncestor) {
			// parentId names the FrameLayout's id, and the ratios take 0.5 of its size, so 400x400
			// offers 200x200.
			attrs.addAttribute(R.attr.parentId, "@android:id/content")
					.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5");
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		view.setImageResource(R.drawable.app_picture);
		FrameLayout ancestor = new FrameLayout(context);
		// The id must match the parentId attribute, or the view could not find this ancestor.
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		ancestor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The parent is measured with EXACTLY specs only; no layout pass runs, so only the
		// measured sizes can be checked.
		ancestor.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	private static void assertSize(int width, int height, View view) {
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}
}
