package com.elvoza.Mp3.Yuni.Shara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that keeps the drawable's width-to-height ratio, optionally limited to a fraction
 * of an ancestor view's size.  For instance, specifying widthRatio=0.9 on a ratio-preserving
 * AspectRatioImageView will cause the view to be wide enough to take 90% of the maximum allowed
 * width, and tall enough so that the width-to-height ratio of the drawable is preserved.  If this
 * yields a height that is greater than the allowed height then the view is constrained by the
 * allowed height, and both width and height are scaled accordingly.
*/
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);    // no native style
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray array = context.obtainStyledAttributes(attrs, Styleables.Attrs.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set: bit 1 turns on matchWidth and bit 2 turns on matchHeight, so a
        // value of 3 turns on both.
        matchWidth = (array.getInt(0, 0) & 1) == 1;
        matchHeight = (array.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is named, and the ancestor search in onMeasure is skipped.
        parentId = array.getResourceId(2, -1);
        widthRatio = array.getFloat(3, 1.0f);
        heightRatio = array.getFloat(1, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // padding is the horizontal total (left + right) and paddingTop the vertical total (top +
        // bottom).
        final int padding = getPaddingLeft() + getPaddingRight();
        final int paddingTop = getPaddingTop() + getPaddingBottom();
        // Starting limits are the spec sizes minus padding; a named ancestor can only lower them.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTop;

        // The ancestor is looked up only when a ratio differs from 1; with both ratios at 1 the
        // spec limits stand.
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Look for the parent View with the specified parentId.
            View viewParent = getParent() instanceof View ? (View) getParent() : null;
            while (null != viewParent) {
                if (viewParent.getId() == parentId) {
                    // Capture its reported LayoutParams width and height, for when it's not MATCH_PARENT or measured value.
                    final ViewGroup.LayoutParams layoutParams = viewParent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive LayoutParams size is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead.
                        // Example: width 400, widthRatio 0.9, horizontal padding 20 gives 340.
                        final double parentWidth = (layoutParams.width > 0)
                                ? (layoutParams.width * widthRatio) - padding         // use absolute pixels
                                : (viewParent.getMeasuredWidth() * widthRatio) - padding;
                        final double parentHeight = (layoutParams.height > 0)
                                ? (layoutParams.height * heightRatio) - paddingTop    // use absolute pixels
                                : (viewParent.getMeasuredHeight() * heightRatio) - paddingTop;
                        // Keep the smaller limit
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when it has no
                    // LayoutParams.
                    break;
                }
                viewParent = viewParent.getParent() instanceof View ? (View) viewParent.getParent() : null;
            }
        }

        // Do we have an image?
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Match both: scale the drawable to fit within both limits.
        if (matchWidth && matchHeight) {
            final double solidWidth = drawable.getIntrinsicWidth();
            final double solidHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so the view falls back to default
            // measuring.
            if (solidWidth <= 0 || solidHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Example: drawable 200x100 within 300x300 gives scales 1.5 and 3; the smaller, 1.5,
            // yields 300x150 before padding. Adding 0.5 before the int cast rounds to the nearest
            // pixel.
            final double propWidth = maxWidth / solidWidth;
            final double propHeight = maxHeight / solidHeight;
            final double minProp = Math.min(Math.abs(propWidth), Math.abs(propHeight));
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(solidWidth * minProp + 0.5) + padding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(solidHeight * minProp + 0.5) + paddingTop, MeasureSpec.EXACTLY));
        }
        else if (matchWidth) {
            final double solidWidth = drawable.getIntrinsicWidth();
            if (solidWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The width spec is kept, and the height follows the ratio. Example: maxWidth 300 with
            // a 200x100 drawable gives 150, plus vertical padding.
            super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / solidWidth) + paddingTop, MeasureSpec.EXACTLY));
        }
        else if (matchHeight) {
            final double solidHeight = drawable.getIntrinsicHeight();
            if (solidHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The height spec is kept, and the width follows the ratio. Example: maxHeight 300
            // with a 200x100 drawable gives 600, plus horizontal padding.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / solidHeight) + padding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
        }
        else {
            // Neither dimension is matched -- keep this view's size as requested
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
