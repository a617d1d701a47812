/*
 * Keeps the frame at a fixed width-to-height ratio, 16:9 unless changed. onMeasure works on the
 * size inside the padding, shrinks whichever side is too long for the ratio, adds the padding back
 * and passes exact sizes to FrameLayout. setAspectRatio changes the ratio and asks for a new
 * layout.
 */
package com.dalverio.mp3cutterjoiner.converter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that sizes itself to a fixed width/height ratio.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Width divided by height. A value of zero turns the resizing off, and onMeasure then passes
     * the parent's specs through unchanged.
     */
    private double aspectRatio;

    public AspectRatioFrameLayout(Context context) {
        super(context);
        aspectRatio = 16f / 9f;
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        aspectRatio = 16f / 9f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (aspectRatio > 0) {
            int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

            if (originalHeight <= 0) { // avoid dividing by zero
                originalHeight = 1;
            }

            final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
            final int paddingVertical = getPaddingTop() + getPaddingBottom();
            originalWidth -= paddingHorizontal;
            originalHeight -= paddingVertical;

            // Example with no padding: width 1080 and height 1920 give viewRatio 0.5625, so
            // aspectDifference is 1.778 / 0.5625 - 1 ≈ 2.16. That is positive, so the height
            // becomes (int)(1080 / 1.778) = 607.
            double viewRatio = (double) originalWidth / (double) originalHeight;
            double aspectDifference = aspectRatio / viewRatio - 1;

            // A mismatch under 1% is treated as already correct, and the original specs are used.
            if (Math.abs(aspectDifference) >= 0.01) {
                if (aspectDifference > 0) {
                    // width priority, decrease height
                    originalHeight = (int) (originalWidth / aspectRatio);
                } else {
                    // height priority, decrease width
                    originalWidth = (int) (originalHeight * aspectRatio);
                }

                // The sizes above were worked out for the content area, so the padding has to be
                // added back before building the final specs.
                originalWidth += paddingHorizontal;
                originalHeight += paddingVertical;
                // EXACTLY makes the corrected size binding on this view and its children, whatever
                // the parent's spec mode was.
                super.onMeasure(MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAspectRatio(double aspectRatio) {
        // Negative ratios are rejected. Zero is accepted and disables the resizing.
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }

        // An unchanged value skips requestLayout, so repeated calls cost no extra layout pass.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
