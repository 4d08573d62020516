/*
 * Keeps a list from scrolling vertically by rewriting touches before the list sees them. The Y of
 * each down event is saved, and while scrolling is off every move event is pinned to that Y, so
 * only horizontal travel gets through; extra-pointer down and up events are swallowed. Scrolling
 * stays off until setScrollable(true) is called.
 */
package com.lanretra.elacsubs.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose vertical scrolling can be disabled
 */
public class ScrollDisabledListView extends ListView {

    private float lastTouchY;
    private boolean scrollable = false;

    public ScrollDisabledListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()  & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if(!scrollable) event.setLocation(event.getX(), lastTouchY);
                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_UP:
                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // When scrollable, this falls through to the default case and is dispatched
                // normally.
                if(!scrollable) return true;
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    public void setScrollable(boolean scrollable){
        this.scrollable = scrollable;
    }

}
