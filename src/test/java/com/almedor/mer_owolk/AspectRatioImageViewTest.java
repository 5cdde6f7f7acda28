/*
 * Measures an AspectRatioImageView built from an attribute set and given a 200x100 bitmap, so
 * every expected size keeps a 2:1 ratio. The first test sets fitTo to width, height or both and
 * checks the size derived from the exact side. The second hangs the view under an ancestor whose
 * id matches parentViewId and checks that widthRatio and heightRatio of that ancestor's size cap
 * the result, then clears the id so no ancestor matches.
 */
package com.almedor.mer_owolk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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

/**
 * The control built from XML attributes with a 200x100 image.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every view the tests make holds the same 200x100 image; only the attributes differ.
     */
    private AspectRatioImageView view(AttributeSetBuilder attrs) {
        final AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void measuresToTheImageAspectRatio() {
        final AspectRatioImageView width = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitTo, "width"));
        width.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Width fixed at 300: height is 300 * 100 / 200 = 150.
        assertSize(300, 150, width);

        final AspectRatioImageView height = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitTo, "height"));
        height.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(150));
        // Height fixed at 150: width is 150 * 200 / 100 = 300.
        assertSize(300, 150, height);

        final AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitTo, "width|height"));
        both.measure(exactly(300), exactly(300));
        // In a 300x300 box, 300 wide needs 150 high, which fits, so the view is 300x150 rather
        // than square.
        assertSize(300, 150, both);
    }

    @Test
    public void anAncestorWithRatiosLimitsTheSize() {
        final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitTo, "width|height")
                .addAttribute(R.attr.parentViewId, "@id/scrollview")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.2"));
        final FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        final FrameLayout parent = new FrameLayout(context);
        // The view is a grandchild, so the lookup must pass over the plain parent to reach the
        // ancestor with the id.
        ancestor.addView(parent);
        parent.addView(view);

        // Limits 1000 * 0.5 = 500 wide and 1000 * 0.2 = 200 high: the 200x100 image scales by 2.
        view.measure(exactly(1000), exactly(1000));
        assertSize(400, 200, view);

        // No ancestor carries the id: the walk ends at the window's root, and nothing limits.
        ancestor.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        view.measure(exactly(1000), exactly(1000));
        // With no limit, the exact 1000 width gives 1000 * 100 / 200 = 500 high.
        assertSize(1000, 500, view);
    }
}
