/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view is built from attribute
 * sets, given a 200x100 (2:1) image, and measured with AT_MOST bounds. The tests check that the
 * side named by aspectMatch follows the image ratio, and that a named ancestor with width and
 * height ratios caps the size.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A set-up activity supplies a real context and theme, so the view's attributes and ids
     * resolve.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Builds the view from XML attributes, as LayoutInflater does, showing a 200x100 image. */
    private AspectRatioImageView view(String match, String... more) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (match != null) {
            builder.addAttribute(R.attr.aspectMatch, match);
        }
        // more holds pairs of an attribute id, written as a decimal string, and its value; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            builder.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST lets the view pick any size up to each bound, so the asserted sizes come from
        // the view's own ratio logic.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void keepsTheDrawableRatio() {
        AspectRatioImageView width = view("width");
        measure(width, 300, 1000);
        // A 300 width at 2:1 gives 300 * 100 / 200 = 150.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height");
        measure(height, 1000, 50);
        // A 50 height at 2:1 gives a width of 100.
        assertEquals(100, height.getMeasuredWidth());

        AspectRatioImageView both = view("width|height");
        measure(both, 300, 300);
        // Inside 300x300 the width limit binds first: 300 wide gives 150 high, which fits under
        // 300.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aNamedAncestorWithARatioLimitsIt() {
        AspectRatioImageView view = view("width|height",
                String.valueOf(R.attr.ratioAncestor), "@android:id/content",
                String.valueOf(R.attr.widthRatio), "0.5",
                String.valueOf(R.attr.heightRatio), "0.9");
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(android.R.id.content);
        // The 400x400 layout size is what the ratios apply to: 0.5 of it is 200 wide and 0.9 of it
        // is 360 high.
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        inner.addView(view);
        measure(view, 1000, 1000);
        // Half the ancestor's 400 pixels of width limits the 200x100 image to 200x100.
        assertEquals(200, view.getMeasuredWidth());
        // At 200 wide the 2:1 image is 100 high, well under the 360 height cap.
        assertEquals(100, view.getMeasuredHeight());
    }
}
