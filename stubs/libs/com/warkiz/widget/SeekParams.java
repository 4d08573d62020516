// Stand-in for SeekParams of the IndicatorSeekBar library
// (com.github.warkiz.widget:indicatorseekbar), which no registry here serves.
package com.warkiz.widget;

/**
 * One progress change of an IndicatorSeekBar.
 */
public class SeekParams {
    /**
     * The library's class also carries progressFloat, thumbPosition, tickText and seekBar.
     */
    public int progress;
    /**
     * True when the change came from the user's touch.
     */
    public boolean fromUser;
}
