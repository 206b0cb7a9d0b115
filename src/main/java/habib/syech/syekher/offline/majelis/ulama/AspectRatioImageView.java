/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio instead of the default measuring.
 * The constructor reads the fit flags, an optional ancestor id and two ratios from XML attributes.
 * onMeasure takes the space the parent offers minus padding, and can shrink it to a fraction of a
 * matching ancestor. It then scales the drawable's intrinsic size into that space and passes
 * EXACTLY specs to ImageView. With no drawable, no usable intrinsic size or no fit flag, it falls
 * back to ImageView's own measuring.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

//Resizes an ImageView to maintain aspect ratio (based on width, height or largest fit)
//Can be used, for example, inside a LinearLayout with a horizontal orientation,
//to resize/center an image to maximum fit inside the available space given the orientation.
//
//If parentId names an ancestor view, the available space is further limited to
//widthRatio / heightRatio (1 meaning 100%, 0.5 meaning 50%) of that ancestor's size.


public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of fitBy; set alone, the height is derived from the available width.
     */
    private final boolean useWidthRatio;
    /**
     * Bit 2 of fitBy; set alone, the width is derived from the available height, and with bit 1
     * the image is scaled to fit both.
     */
    private final boolean useHeightRatio;
    /**
     * -1 means no ancestor limit; otherwise it is matched against ancestor ids in onMeasure.
     */
    private final int parentId;
    /**
     * Defaults to 1.0 like heightRatio, and the ancestor lookup is skipped while both stay at 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitBy is a bit mask: 1 gives width, 2 gives height, 3 gives both and 0 gives neither.
        this.useWidthRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fitBy, 0) & 1) == 1;
        this.useHeightRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fitBy, 0) & 2) == 2;
        this.parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute is read before recycle, since the TypedArray must not be used after it.
        styledAttrs.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        double desiredWidth = 0;
        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int horizontalPadding = pleft + pright;
        // Spec size minus padding, taken whatever the spec mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;

        double desiredHeight = 0;
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();
        int verticalPadding = ptop + pbottom;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            double mw, mh;

            // walk up the view hierarchy; the topmost parent is not a View
            ViewParent viewParent = getParent();
            while (viewParent instanceof View) {
                View parent = (View) viewParent;
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout size wins; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
                        // not positive, so the ancestor's measured size is used. Example: lp.width
                        // 400, widthRatio 0.5, padding 20 gives mw = 180.
                        if (lp.width > 0) {
                            mw = ((lp.width * widthRatio) - horizontalPadding);
                        } else {
                            mw = ((parent.getMeasuredWidth() * widthRatio) - horizontalPadding);
                        }
                        if (lp.height > 0) {
                            mh = ((lp.height * heightRatio) - verticalPadding);
                        } else {
                            mh = ((parent.getMeasuredHeight() * heightRatio) - verticalPadding);
                        }

                        // Limits only ever shrink, and a non-positive result, such as from an
                        // unmeasured ancestor, is ignored.
                        if (mh > 0 && maxHeight > mh) maxHeight = mh;
                        if (mw > 0 && maxWidth > mw) maxWidth = mw;
                    }
                    // The search stops at the first ancestor whose id matches; if none matches,
                    // the limits stay as they were.
                    break;
                } else {
                    viewParent = parent.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                desiredWidth = d.getIntrinsicWidth();
                desiredHeight = d.getIntrinsicHeight();
                if (desiredWidth > 0 && desiredHeight > 0) {
                    // The smaller factor keeps both sides inside the limits. Example: intrinsic
                    // 200x100 in 300x300 gives r = min(1.5, 3) = 1.5, so 300x150 before padding.
                    double r = Math.min(Math.abs(maxWidth / desiredWidth), Math.abs(maxHeight / desiredHeight));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int w = (int) (desiredWidth * r + 0.5);
                    int h = (int) (desiredHeight * r + 0.5);
                    w += horizontalPadding;
                    h += verticalPadding;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Drawables without an intrinsic size report -1, so they get the default
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                desiredWidth = d.getIntrinsicWidth();
                desiredHeight = d.getIntrinsicHeight();
                if (desiredWidth > 0) {
                    // desiredHeight now holds height per unit of width. Example: 200x100 with
                    // maxWidth 300 gives h = 150 plus padding, and the width spec is left
                    // unchanged.
                    desiredHeight /= desiredWidth;
                    int h = (int) (maxWidth * desiredHeight + 0.5);
                    h += verticalPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                desiredHeight = d.getIntrinsicHeight();
                desiredWidth = d.getIntrinsicWidth();
                if (desiredHeight > 0) {
                    desiredWidth /= desiredHeight;
                    // Mirror of the width case. Example: intrinsic 100x200 with maxHeight 400
                    // gives a ratio of 0.5, so w = 200 plus padding.
                    int w = (int) (maxHeight * desiredWidth + 0.5);
                    w += horizontalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
