// Stand-in for IndicatorSeekBar of the IndicatorSeekBar library
// (com.github.warkiz.widget:indicatorseekbar), which no registry here serves. A plain horizontal
// seek bar from 0 to 100 that follows touches.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {

    /**
     * The range is fixed at 0 to 100, and the library's XML attributes such as its minimum,
     * maximum and starting progress are read nowhere here, while the library takes them from the
     * attributes.
     */
    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (32 * getResources().getDisplayMetrics().density));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public synchronized void setProgress(float progress) {
        updateProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Touches move the progress here rather than through setProgress, which subclasses may
     * override.
     */
    private void updateProgress(float value, boolean fromUser) {
        int rounded = Math.round(Math.max(0, Math.min(MAX, value)));
        if (rounded == progress) return;
        progress = rounded;
        if (listener != null) {
            SeekParams params = new SeekParams();
            params.progress = rounded;
            params.fromUser = fromUser;
            listener.onSeeking(params);
        }
        invalidate();
    }

    private float progressAt(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return width > 0 ? (x - getPaddingLeft()) * MAX / width : progress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                updateProgress(progressAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float y = getHeight() / 2f;
        float x = left + (right - left) * progress / MAX;
        paint.setStrokeWidth(getHeight() / 8f);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, y, right, y, paint);
        // The thumb turns white while it is dragged.
        paint.setColor(isPressed() ? Color.WHITE : Color.parseColor("#33b5e5"));
        canvas.drawLine(left, y, x, y, paint);
        canvas.drawCircle(x, y, getHeight() / 4f, paint);
    }
}
