/*
 * A circular dial view that draws a ring, shows the swept part of an active ring over it, and
 * turns an indicator as the user drags inside it. onMeasure fixes the centre and radius and sizes
 * the ring and inner rectangles. onDraw then draws with the canvas origin moved to that centre.
 * The shared angle field holds the swept degrees from startAngle: onTouchEvent sets it from the
 * touch position and setProgressValue from a 0 to 1 fraction, and both trigger a redraw. Listener
 * callbacks get angle divided by maxSweepAngle on press, on each accepted move, and on release or
 * cancel.
 */
package com.dalverio.mp3cutterjoiner.amplier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleBar extends View {
    /**
     * Ring radius in pixels: half the smaller measured side, so the ring fits in a view that is
     * not square.
     */
    private int sideOfRing = 0;
    private float width = 0;
    /**
     * width and height hold half the measured size, so they are the centre point, not the full
     * dimensions.
     */
    private float height = 0;

    private Rect rectRing = new Rect();
    private RectF rectForPath = new RectF();
    private Rect rectBackground = new Rect();
    /**
     * Pixel inset of the inner background from the ring; a touch counts as inside only when it is
     * closer to the centre than sideOfRing minus this.
     */
    private int margin = 10;
    /**
     * True while a touch that began inside the inner circle is still inside it; it gates drag
     * updates and the pressed drawables.
     */
    private boolean isCalculateDraw = false;
    private Path path = new Path();
    private Drawable ivRingNormal = null;
    private Drawable ivRingActive = null;
    private Drawable ivBackground = null;

    private Drawable ivCalculateDraw = null;
    private Drawable ivSelectedNormal = null;
    private Drawable ivSelectedPressed = null;

    private OnCircleBarRotatingListener onCircleBarRotatingListener = null;

    /**
     * Degrees where the sweep begins, measured clockwise from the right-hand horizontal, because
     * canvas y grows downward.
     */
    private int startAngle = 130;
    /**
     * Sweep in degrees that maps to progress 1; angle is divided by it for every listener
     * callback.
     */
    private int maxSweepAngle = 290;
    /**
     * Current sweep in degrees from startAngle, drawn by onDraw; both the touch path and
     * setProgressValue keep it between 0 and maxSweepAngle.
     */
    private float angle = 290;
    private float maxAngle = 290;
    /**
     * Unclamped sweep from the last accepted move; it keeps its previous value when no quadrant
     * branch matches.
     */
    public float curAngle = 0;
    private boolean isPositionOne = false;
    private boolean isPositionTwo = false;

    public CircleBar(Context context) {
        this(context, null);
    }

    public CircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Forces software rendering above API level 13, so the clipPath in onDraw is applied by
        // the software canvas.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // Distance from the given point to the centre of the view.
    private float getDistanceToCentre(float x1, float y1) {
        return (float) Math.sqrt(Math.pow(x1 - width, 2) + Math.pow(y1 - height, 2));
    }

    /**
     * Point on the ring for an angle in degrees, relative to the centre; with sideOfRing 100, an
     * angle of 90 gives (0, 100), straight below the centre.
     */
    private PointF getPointF(double angle) {
        angle = Math.toRadians(angle);
        float x = (float) (sideOfRing * Math.cos(angle));
        float y = (float) (sideOfRing * Math.sin(angle));
        return new PointF(x, y);
    }

    /**
     * Acute angle, 0 to 90, between the horizontal through the centre and the line to the point,
     * found as the asin of vertical offset over distance; equal horizontal and vertical offsets
     * give 45.
     */
    private float getDegrees(float x, float y) {
        float rad = (float) (Math.abs(y - height) / getDistanceToCentre(x, y));
        float degrees = (float) Math.toDegrees(Math.asin(rad));
        return degrees;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the centre, matching the rectangles onMeasure builds around zero.
        canvas.translate(width, height);
        if (ivRingNormal != null && !rectRing.isEmpty()) {
            canvas.save();
            ivRingNormal.setBounds(rectRing);
            ivRingNormal.draw(canvas);
            canvas.save();
        }
        if (ivRingActive != null && !rectRing.isEmpty()) {
            ivRingActive.setBounds(rectRing);
            canvas.save();
            // The arc plus lines from the centre to both of its ends form a pie slice, so clipping
            // shows only the swept part of the active ring; startAngle 130 and angle 145 reveal
            // 130 to 275 degrees.
            path.reset();
            path.addArc(rectForPath, startAngle, angle);
            path.moveTo(0,0);
            PointF pointOne = getPointF(startAngle);
            path.lineTo(pointOne.x, pointOne.y);
            PointF pointTwo = getPointF(startAngle+angle);
            path.lineTo(pointTwo.x, pointTwo.y);
            path.close();
            canvas.clipPath(path);
            ivRingActive.setBounds(rectRing);
            ivRingActive.draw(canvas);
            canvas.restore();
        }
        if (ivBackground != null && !rectBackground.isEmpty()) {
            canvas.save();
            ivBackground.setBounds(rectBackground);
            ivBackground.draw(canvas);
            canvas.restore();
        }
        if (ivSelectedNormal != null && !rectBackground.isEmpty()) {
            canvas.save();
            ivSelectedNormal.setBounds(rectBackground);
            // Turns the indicator about the centre with the sweep, offset by 8 degrees.
            canvas.rotate(angle - 8);
            ivSelectedNormal.draw(canvas);
            canvas.restore();
        }
        // Pressed layers appear only during a drag that began inside the inner circle.
        if (isCalculateDraw) {
            if (ivCalculateDraw != null && !rectBackground.isEmpty()) {
                canvas.save();
                ivCalculateDraw.setBounds(rectBackground);
                ivCalculateDraw.draw(canvas);
                canvas.restore();
            }
            if (ivSelectedPressed != null && !rectBackground.isEmpty()) {
                canvas.save();
                ivSelectedPressed.setBounds(rectBackground);
                canvas.rotate(angle - 8);
                ivSelectedPressed.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // For a 400 by 300 view the radius is 150 and the centre is (200, 150); the ring spans
        // -150 to 150 and the background -140 to 140.
        int minSpec = Math.min(width, height);
        setMeasuredDimension(width, height);
        sideOfRing = minSpec / 2;
        this.width = width / 2;
        this.height = height / 2;
        rectRing.set(-sideOfRing, -sideOfRing, sideOfRing, sideOfRing);
        rectForPath.set(rectRing);
        rectBackground.set(-sideOfRing + margin, -sideOfRing + margin, sideOfRing - margin, sideOfRing - margin);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onCircleBarRotatingListener != null) {
                    // Reports the progress at press time whether or not the touch lands inside the
                    // inner circle.
                    onCircleBarRotatingListener.onStart(angle / maxSweepAngle);
                }
                if (getDistanceToCentre(x, y) < sideOfRing - margin)
                    isCalculateDraw = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isCalculateDraw) {
                    // Leaving the inner circle ends the drag until the next press; a distance
                    // exactly on the edge changes nothing.
                    if (getDistanceToCentre(x, y) > sideOfRing - margin) {
                        isCalculateDraw = false;
                    } else if (getDistanceToCentre(x, y) < sideOfRing - margin) {
                        isCalculateDraw = true;
                        // Sweep angle from the start angle, depending on the quadrant of the touch point
                        if (x > width && y < height && !isPositionOne) {
                            curAngle = 360 - startAngle - getDegrees(x, y);
                        } else if (x < width && y < height && !isPositionOne && !isPositionTwo) {
                            curAngle = 180 - startAngle + getDegrees(x, y);
                        } else if (x > width && y > height && !isPositionOne && !isPositionTwo) {
                            curAngle = 360 - startAngle + getDegrees(x, y);
                        } else if (x < width && y > height && !isPositionTwo) {
                            curAngle = 180 - startAngle - getDegrees(x, y);
                        }
                        angle = curAngle;
                        // Clamping turns -30 into 0 and stops anything past maxSweepAngle at that
                        // limit.
                        if (angle > maxSweepAngle)
                            angle = maxSweepAngle;
                        if (angle < 0)
                            angle = 0;
                        maxAngle = angle;
                        if (onCircleBarRotatingListener != null) {
                            // Fraction of the full sweep; for example, 145 of 290 gives 0.5.
                            onCircleBarRotatingListener.selected(maxAngle / maxSweepAngle);
                        }
                        invalidate();
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            // A parent that takes over the gesture cancels it, which ends the drag the same way.
            case MotionEvent.ACTION_CANCEL:
                // Clears the drag state, so the pressed layers disappear on the redraw.
                isPositionOne = false;
                isPositionTwo = false;
                isCalculateDraw = false;
                if (onCircleBarRotatingListener != null) {
                    onCircleBarRotatingListener.onRelease(angle / maxSweepAngle);
                }
                invalidate();
                break;
        }
        return true;
    }

    public void setMaxSweepAngle(int maxSweepAngle) {
        // The stored angle keeps its degrees, so the next reported fraction changes with the new
        // maximum.
        this.maxSweepAngle = maxSweepAngle;
        invalidate();
    }

    public void setProgressBackgroundResId(int resId) {
        ivBackground = getResources().getDrawable(resId);
        invalidate();
    }

    public void setSelectedNormalIndResId(int resId) {
        ivSelectedNormal = getResources().getDrawable(resId);
        invalidate();
    }

    public void setOnCircleBarRotatingListener(OnCircleBarRotatingListener onCircleBarRotatingListener) {
        this.onCircleBarRotatingListener = onCircleBarRotatingListener;
    }

    public void setSelectedPressedIndResId(int resId) {
        ivSelectedPressed = getResources().getDrawable(resId);
        invalidate();
    }

    public void setProgressRingNormalResId(int resId) {
        ivRingNormal = getResources().getDrawable(resId);
        invalidate();
    }

    public void setProgressRingActiveResId(int resId) {
        ivRingActive = getResources().getDrawable(resId);
        invalidate();
    }

    public void setProgressValue(float progress) {
        // Written as a negated test, so NaN also becomes 1; a progress of 0.5 with a 290-degree
        // sweep gives angle 145.
        if (!(progress <= 1)) {
            progress = 1;
        }
        if (progress < 0) {
            progress = 0;
        }
        angle = maxSweepAngle * progress;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }
}
