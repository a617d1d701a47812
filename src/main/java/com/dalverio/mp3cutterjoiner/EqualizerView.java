/*
 * Draws one bar per entry of levels, each bar's height a fraction of the view's height, and
 * animates them with a runnable that reposts itself on the view's message queue. animateBars
 * removes any pending frame before posting, so repeated calls still run a single loop. stopBars
 * and detaching from the window remove the pending frame, and the bars then keep their last
 * heights.
 */
package com.dalverio.mp3cutterjoiner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * A few bars that jump to new heights while animateBars runs, and hold still after stopBars.
 */
public class EqualizerView extends View {

    private static final long FRAME_MS = 150;

    private final Paint paint = new Paint();
    /**
     * These are fractions of the view height; three entries make three bars, and these starting
     * heights show until the first frame runs.
     */
    private final float[] levels = {0.4f, 0.8f, 0.6f};
    private final Random random = new Random();

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < levels.length; i++) {
                // nextFloat is in [0, 1), so each level lands in [0.2, 1.0); for example, 0.5
                // gives 0.6.
                levels[i] = 0.2f + 0.8f * random.nextFloat();
            }
            invalidate();
            // Reposting itself keeps the loop going every FRAME_MS until removeCallbacks drops it.
            postDelayed(this, FRAME_MS);
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.waveform_selected));
    }

    public void animateBars() {
        removeCallbacks(nextFrame);
        post(nextFrame);
    }

    public void stopBars() {
        removeCallbacks(nextFrame);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBars();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bar takes the middle two thirds of its slot, with a sixth of padding on each side;
        // on a 300 px wide view the slot is 100, so bar 1 spans about 116.7 to 183.3.
        float slot = getWidth() / (float) levels.length;
        for (int i = 0; i < levels.length; i++) {
            float left = i * slot + slot / 6;
            // The top is measured down from the view's top edge, so a level of 0.8 on a 200 px
            // tall view starts at y 40 and runs to the bottom.
            canvas.drawRect(left, getHeight() * (1 - levels[i]), left + slot * 2 / 3, getHeight(), paint);
        }
    }
}
