// Stand-in for LineSet of the WilliamChart library (com.diogobernardino:williamchart), which no
// registry here serves. One line of a LineChartView.
package com.db.chart.model;

public class LineSet {

    // Public because LineChartView, in another package, draws from them.
    public final String[] labels;
    public float[] values;
    public int color;
    public float thickness = 1;
    /**
     * Colour under the line; 0 leaves it unfilled.
     */
    public int fill;

    public LineSet(String[] labels, float[] values) {
        this.labels = labels;
        this.values = values.clone();
    }

    public LineSet setColor(int color) {
        this.color = color;
        return this;
    }

    public LineSet setThickness(float thickness) {
        this.thickness = thickness;
        return this;
    }

    public LineSet setFill(int fill) {
        this.fill = fill;
        return this;
    }
}
