/*
 * A text view that loads its font from the app's assets and always reports itself as focused. Each
 * constructor runs init, which reads the font file name from the view's styled attributes. Focus
 * losses, of both the view and its window, are dropped before they reach the superclass, while
 * focus gains pass through.
 */
package com.dalverio.mp3cutterjoiner.amplier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dalverio.mp3cutterjoiner.R;

public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TypefaceTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            Context ctx = getContext();
            TypedArray array = ctx.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
            // Index 0 is the first attribute of the styleable; when it is not given, the default
            // typeface stays.
            String typefaceName = array.getString(0);
            if (typefaceName != null) {
                // A value of "a.ttf" loads fonts/a.ttf from assets.
                Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + typefaceName);
                setTypeface(tf);
            }
            array.recycle();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
