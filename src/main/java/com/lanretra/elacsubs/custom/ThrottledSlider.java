package com.lanretra.elacsubs.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A slider which provides the user with an event which only fires approximately every 250ms to allow
 * throttling of updates while dragging.
 */
public class ThrottledSlider extends AppCompatSeekBar {

    OnThrottledSeekBarChangeListener listener;

    public ThrottledSlider(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Sets the listener to be called when the progress changing or tracking gesture is started, ended or in progress.
     */
    public void setOnThrottledSeekBarChangeListener(OnThrottledSeekBarChangeListener l) {
        this.listener = l;
        // Installed through super because this class's own setOnSeekBarChangeListener ignores its
        // argument.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // values are updated a maximum 4x per second
            private long lastValueTime = 0;

            // ticks are updated a maximum 30x per second
            private long lastTickTime = 0;

            int progress;
            boolean pending = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is passed through, including non-user ones, before any throttling.
                if(listener != null) listener.onProgressChanged(seekBar, progress, fromUser);
                // Stored even for programmatic changes, so the release flush sends the latest
                // progress from any source.
                this.progress = progress;

                // From here ticks go out at most every 33 ms and values at most every 250 ms,
                // leading edge first. Changes at 0, 100, 200 and 300 ms send values at 0 and 300,
                // and each dropped value marks pending.
                if(!fromUser || listener == null) return;    // ignore if the event wasn't triggered by the user, or no one listens

                // ticks
                if(System.currentTimeMillis() - lastTickTime > 33){  // (33ms, about 30Hz update rate)
                    lastTickTime = System.currentTimeMillis();
                    listener.onThrottledTick(this.progress);
                }

                // throttled values
                if(System.currentTimeMillis() - lastValueTime < 250) {
                    pending = true;
                    return;
                }
                pending = false;
                listener.onThrottledValue(this.progress);
                lastValueTime = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
                if(listener != null) listener.onStartTrackingTouch(seekBar);  // passthrough from SeekChangeListener
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only user changes set pending, so a release with nothing dropped sends no extra
                // callbacks.
                if(listener == null) return;
                listener.onStopTrackingTouch(seekBar);  // passthrough from SeekChangeListener
                // trigger the final value if we blocked it earlier
                if(pending) {
                    listener.onThrottledTick(progress);
                    listener.onThrottledValue(progress);
                    pending = false;
                }
            }
        });
    }

    /**
     * Ignored; call the version which specifies a OnThrottledSeekBarChangeListener listener.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) { }

    /**
     * Subclasses must implement onThrottledValue, and the tick and pass-through callbacks do
     * nothing by default.
     */
    public abstract static class OnThrottledSeekBarChangeListener implements OnSeekBarChangeListener {
        /**
         * A throttled callback which should be called up to 4 times per second as the user changes the values
         */
        public abstract void onThrottledValue(int value);

        /**
         * A throttled callback which should be called up to 30 times per second as the user changes the values
         */
        public void onThrottledTick(int value) {}

        /* Pass-through callbacks from SeekChangeListener:*/
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }
}
