/*
 * A GridView that measures to the full height of all its rows and ignores drag gestures, so it can
 * sit inside a scrolling parent without scrolling itself.
 */
package com.calnolor.wl.chargingpile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class ScrollGridView extends GridView {
    public ScrollGridView(Context context) {
        super(context);
    }

    public ScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so every row is laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_MOVE is swallowed. Down and up events still reach GridView's normal
        // handling.
        if (ev.getAction() == MotionEvent.ACTION_MOVE){
            return true;//禁止GridView滚动
        }
        return super.dispatchTouchEvent(ev);
    }
}
