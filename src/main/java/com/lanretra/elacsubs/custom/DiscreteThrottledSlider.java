package com.lanretra.elacsubs.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * A discrete slider with throttled callbacks like ThrottledSlider, so that value changes
 * are not reported as fast as the underlying seek bar produces them.
 */
public class DiscreteThrottledSlider extends IndicatorSeekBar {

    ThrottledProgressListener throttledListener;
    boolean userDragging;

    public DiscreteThrottledSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setProgress(float progress){
        if(!userDragging) super.setProgress(progress);
    }

    /**
     * Sets the listener to be called when the progress changing or tracking gesture is started, ended or in progress.
     *
     * @param listener The throttledListener to be notified of changes.
     */
    public void setOnThrottledSeekBarChangeListener(ThrottledProgressListener listener) {

        this.throttledListener = listener;
        super.setOnSeekChangeListener(new OnSeekChangeListener() {

            // values are updated a maximum 10x per second
            private long lastValueTime = 0;

            // ticks are updated a maximum 30x per second
            private long lastTickTime = 0;

            int progress;
            boolean pending = false;

            @Override
            public void onSeeking(SeekParams params) {
                // The pass-through receives every change, including ones not made by the user,
                // before any throttling.
                if(throttledListener != null) throttledListener.onSeeking(params);
                // Stored even for non-user changes, so the release flush sends the latest progress
                // from any source.
                this.progress = params.progress;
                // From here ticks go out at most every 33 ms and values at most every 100 ms,
                // leading edge first. Changes at 0, 40, 80 and 120 ms send values at 0 and 120,
                // and each dropped value marks pending.
                if(!params.fromUser || throttledListener == null) return;    // ignore if the event wasn't triggered by the user, or no one listens

                // ticks
                if(System.currentTimeMillis() - lastTickTime > 33){  // (33ms, about 30Hz update rate)
                    lastTickTime = System.currentTimeMillis();
                    throttledListener.onThrottledTick(progress);
                }
                // throttled values
                if(System.currentTimeMillis() - lastValueTime < 100) {
                    pending = true;
                    return;
                }
                pending = false;
                throttledListener.onThrottledValue(progress);
                lastValueTime = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                userDragging = true;
                if(throttledListener != null) throttledListener.onStartTrackingTouch(seekBar);  // passthrough from SeekChangeListener
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Cleared before the flush below, so setProgress calls made from those callbacks
                // take effect.
                userDragging = false;
                if(throttledListener == null) return;
                throttledListener.onStopTrackingTouch(seekBar);  // passthrough from SeekChangeListener
                // trigger the final value if we blocked it earlier
                if(pending) {
                    throttledListener.onThrottledTick(progress);
                    throttledListener.onThrottledValue(progress);
                    pending = false;
                }
            }
        });
    }

    /**
     * Subclasses must implement onThrottledValue, and the other callbacks do nothing by default.
     */
    public abstract static class ThrottledProgressListener implements OnSeekChangeListener {
        /**
         * A throttled callback which should be called up to 10 times per second as the user changes the values
         */
        public abstract void onThrottledValue(int value);

        /**
         * A throttled callback which should be called up to 30 times per second as the user changes the values
         */
        public void onThrottledTick(int value) {}

        /* Pass-through callbacks from SeekChangeListener:*/
        @Override
        public void onSeeking(SeekParams progress) {}
        @Override
        public void onStartTrackingTouch(IndicatorSeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(IndicatorSeekBar seekBar) {}
    }
}
