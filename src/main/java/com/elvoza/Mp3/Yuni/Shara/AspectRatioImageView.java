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
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit set: bit 1 turns on matchWidth and bit 2 turns on matchHeight, so a
        // value of 3 turns on both.
        matchWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no ancestor is named, and the ancestor search in onMeasure is skipped.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Starting limits are the spec sizes minus padding; a named ancestor can only lower them.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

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
                                ? (layoutParams.width * widthRatio) - horizontalPadding         // use absolute pixels
                                : (viewParent.getMeasuredWidth() * widthRatio) - horizontalPadding;
                        final double parentHeight = (layoutParams.height > 0)
                                ? (layoutParams.height * heightRatio) - verticalPadding    // use absolute pixels
                                : (viewParent.getMeasuredHeight() * heightRatio) - verticalPadding;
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
            final double drawableWidth = drawable.getIntrinsicWidth();
            final double drawableHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so the view falls back to default
            // measuring.
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Example: drawable 200x100 within 300x300 gives scales 1.5 and 3; the smaller, 1.5,
            // yields 300x150 before padding. Adding 0.5 before the int cast rounds to the nearest
            // pixel.
            final double widthScale = maxWidth / drawableWidth;
            final double heightScale = maxHeight / drawableHeight;
            final double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(drawableHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        }
        else if (matchWidth) {
            final double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The width spec is kept, and the height follows the ratio. Example: maxWidth 300 with
            // a 200x100 drawable gives 150, plus vertical padding.
            super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / drawableWidth) + verticalPadding, MeasureSpec.EXACTLY));
        }
        else if (matchHeight) {
            final double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The height spec is kept, and the width follows the ratio. Example: maxHeight 300
            // with a 200x100 drawable gives 600, plus horizontal padding.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / drawableHeight) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
        }
        else {
            // Neither dimension is matched -- keep this view's size as requested
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
