// Stand-in for OnSeekChangeListener of the IndicatorSeekBar library
// (com.github.warkiz.widget:indicatorseekbar), which no registry here serves.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    /**
     * Called on every progress change, by the user or by setProgress.
     */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
