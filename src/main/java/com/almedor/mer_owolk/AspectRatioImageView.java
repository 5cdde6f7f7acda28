package com.almedor.mer_owolk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>
 * Subclass of {@link ImageView} that sizes itself to keep the aspect ratio of
 * its drawable, optionally limited by the size of a configured ancestor view.</p>
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Fields are set once in the constructor, so changing any of them needs a new view.
     */
    private final boolean           matchWidth;
    private final boolean           matchHeight;
    private final int               parentViewId;
    private final double            widthRatio;
    private final double            heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);

        // fitTo holds the flags: bit 1 = match width, bit 2 = match height
        int flags = a.getInt(R.styleable.AspectRatioImageView_fitTo, 0);
        matchWidth = (flags & 1) == 1;
        matchHeight = (flags & 2) == 2;
        // -1 means no ancestor is used to limit the size.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        // Both ratios default to 1.0, and while both stay 1.0 the ancestor lookup below is skipped
        // even if an ancestor id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled once read and must not be used after this line.
        a.recycle();
    }
    
    /* @see android.widget.ImageView#onMeasure(int, int) */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Get the possible current measure sizes...
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate the padding sizes so we can remove them from the sizes specified
        // for the View since they will be added back on after we've determine how big
        // this View's true size should be...
        final int paddingHoriz = getPaddingLeft() + getPaddingRight();
        final int paddingVert = getPaddingTop() + getPaddingBottom();
        // Work in content size: padding is removed here and added back when the final spec is
        // built. The sizes are taken from the specs whatever their mode.
        double measuredWidth = widthSize - paddingHoriz;
        double measuredHeight = heightSize - paddingVert;

        // If we can find an ancestor view (i.e., this View's parent, grand-parent,
        // great-grand-parent, etc.) and if it is a parent whose ID matches the ID of
        // the parent specified in the configuration, we can use that ancestor as
        // a reference for limiting the View's measured width and/or height...
        if ((parentViewId != -1) &&
            ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // Walks up from the direct parent and stops at the first ancestor whose id matches; no
            // higher ancestor is checked after that. The walk ends at the window's root, which is
            // no view.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent())
            {
                View parent = (View)p;

                if (parent == null)
                {
                    break;
                }

                if (parent.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams parentLPs = parent.getLayoutParams();

                    if (parentLPs != null)
                    {
                        // A fixed layout size wins; MATCH_PARENT, WRAP_CONTENT or 0 fall back to
                        // the ancestor's latest measured size. Example: 1000 px times a ratio of
                        // 0.5, minus 20 px of padding, gives a 480 px limit.
                        double width = ((parentLPs.width > 0) ? parentLPs.width
                                            : parent.getMeasuredWidth()) * widthRatio;
                        width -= paddingHoriz;

                        double height = ((parentLPs.height > 0) ? parentLPs.height
                                            : parent.getMeasuredHeight()) * heightRatio;
                        height -= paddingVert;

                        // A limit only ever shrinks the size, never grows it, and a non-positive
                        // limit is ignored.
                        if ((width > 0) && (measuredWidth > width))
                        {
                            measuredWidth = width;
                        }

                        if ((height > 0) && (measuredHeight > height))
                        {
                            measuredHeight = height;
                        }
                    }

                    // Stop at the first match even when its layout params are null.
                    break;
                }
            }
        }

        Drawable image = this.getDrawable();

        // If we're actually managing an image...
        if (image != null)
        {
            // If we were told to match both width and height...
            if (matchWidth && matchHeight)
            {
                // Fit inside both limits. Example: a 200x100 image in 300x300 of content gives
                // ratio min(1.5, 3) = 1.5, so 300x150 plus padding, both EXACTLY.
                double origImageWidth = image.getIntrinsicWidth();
                double origImageHeight = image.getIntrinsicHeight();

                // If the image does not have a positive width and/or height we can't
                // adjust anything because we don't know the image's aspect ratio.
                // So, fall back to usual measurement handling...
                if ((origImageWidth <= 0) || (origImageHeight <= 0))
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // Return before the ratio math, which would divide by a non-positive size.
                    return;
                }

                // Calculate the scaling ratio which will be used to figure out the
                // actual size this View's bitmap should be after the height and width
                // are calculated...
                double ratio = Math.min(Math.abs(measuredWidth / origImageWidth),
                                        Math.abs(measuredHeight / origImageHeight));

                // Set new measured size for this View...
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(
                        ((int)(origImageWidth * ratio + 0.5)) + paddingHoriz,
                        MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                        ((int)(origImageHeight * ratio + 0.5)) + paddingVert,
                        MeasureSpec.EXACTLY) );
            }
            // If we were told to match ONLY the width but not the height...
            else if (matchWidth)
            {
                double origImageWidth = image.getIntrinsicWidth();

                // If the image doesn't have a positive width then we can't adjust anything
                // because we don't know the image's aspect ratio. So, fall back to normal
                // measurement logic...
                if (origImageWidth <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    // The width spec stays as given and the height follows it. Example: 300 px of
                    // content width with a 200x100 image gives (int)(300 * 100 / 200 + 0.5) = 150
                    // px, then vertical padding is added.
                    int height = (int)(measuredWidth * image.getIntrinsicHeight() /
                                        origImageWidth + 0.5);

                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height + paddingVert, MeasureSpec.EXACTLY));
                }
            }
            else if (matchHeight)
            {
                double origImageHeight = image.getIntrinsicHeight();

                if (origImageHeight <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    // Mirror of the width case: 150 px of content height with a 200x100 image
                    // gives 300 px of width plus horizontal padding.
                    int width = (int)(measuredHeight * image.getIntrinsicWidth() /
                                        origImageHeight + 0.5);

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width + paddingHoriz, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                }
            }
            else
            {
                // With neither flag set, the ancestor limits computed above have no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        // There's no image present that we're managing, so just use the normal
        // measurement logic...
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
