// Stand-in for LineChartView of the WilliamChart library (com.diogobernardino:williamchart), which
// no registry here serves. A plain renderer: a grid, each line set as a polyline between the axis
// border values, the labels, and a vertical marker on a log frequency axis.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.db.chart.model.LineSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LineChartView extends View {

    final List<LineSet> sets = new ArrayList<>();
    DecimalFormat labelsFormat = new DecimalFormat();
    int minValue;
    int maxValue;
    int step = 1;
    int labelsColor = Color.BLACK;
    int axisColor = Color.BLACK;
    int gridRows;
    int gridColumns;
    Paint gridPaint;
    Paint verticalGridPaint;
    /**
     * The frequency at the right edge; the left edge is 20 Hz.
     */
    int topFrequency;
    int vertLineFreq;
    /**
     * The set drawn on top and thicker; -1 draws all alike.
     */
    int highlighted = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setLabelsFormat(DecimalFormat format) {
        labelsFormat = format;
    }

    public LineChartView setAxisBorderValues(int min, int max, int step) {
        minValue = min;
        maxValue = max;
        this.step = step;
        return this;
    }

    public LineChartView setLabelsColor(int color) {
        labelsColor = color;
        return this;
    }

    public LineChartView setAxisColor(int color) {
        axisColor = color;
        return this;
    }

    public void setGrid(int rows, int columns, Paint paint, int topFrequency) {
        gridRows = rows;
        gridColumns = columns;
        gridPaint = paint;
        this.topFrequency = topFrequency;
    }

    /**
     * Paints the vertical marker line.
     */
    public void setVerticalGridPaint(Paint paint) {
        verticalGridPaint = paint;
    }

    public void setVertLineFreq(int frequency) {
        vertLineFreq = frequency;
        invalidate();
    }

    public void addData(LineSet set) {
        sets.add(set);
    }

    public void show() {
        show(-1);
    }

    public void show(int index) {
        highlighted = index;
        invalidate();
    }

    public void updateValues(int index, float[] values) {
        sets.get(index).values = values.clone();
    }

    public void notifyDataUpdate() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float text = paint.getTextSize();
        float left = getPaddingLeft() + 3 * text;
        float top = getPaddingTop() + text;
        float right = getWidth() - getPaddingRight() - text;
        float bottom = getHeight() - getPaddingBottom() - 2 * text;

        if (gridPaint != null) {
            for (int i = 0; i <= gridRows; i++) {
                float y = top + (bottom - top) * i / gridRows;
                canvas.drawLine(left, y, right, y, gridPaint);
            }
            for (int i = 0; i <= gridColumns; i++) {
                float x = left + (right - left) * i / gridColumns;
                canvas.drawLine(x, top, x, bottom, gridPaint);
            }
        }

        for (int i = 0; i < sets.size(); i++) {
            if (i != highlighted) drawSet(canvas, sets.get(i), 1, left, top, right, bottom);
        }
        if (highlighted >= 0 && highlighted < sets.size()) {
            drawSet(canvas, sets.get(highlighted), 2, left, top, right, bottom);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(axisColor);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(labelsColor);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int value = minValue; value <= maxValue; value += step) {
            canvas.drawText(labelsFormat.format(value), left - text / 2, yOf(value, top, bottom) + text / 3, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        if (!sets.isEmpty()) {
            String[] labels = sets.get(0).labels;
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] != null && !labels[i].isEmpty()) {
                    canvas.drawText(labels[i], xOf(i, labels.length, left, right), bottom + 1.5f * text, paint);
                }
            }
        }

        if (vertLineFreq > 0 && topFrequency > 20 && verticalGridPaint != null) {
            float x = left + (right - left) * (float) (Math.log(vertLineFreq / 20.0) / Math.log(topFrequency / 20.0));
            canvas.drawLine(x, top, x, bottom, verticalGridPaint);
        }
    }

    private void drawSet(Canvas canvas, LineSet set, float widen, float left, float top, float right, float bottom) {
        path.reset();
        for (int i = 0; i < set.values.length; i++) {
            float x = xOf(i, set.values.length, left, right);
            float y = yOf(set.values[i], top, bottom);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        if (set.fill != 0 && set.values.length > 0) {
            Path area = new Path(path);
            area.lineTo(right, bottom);
            area.lineTo(left, bottom);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.fill);
            canvas.drawPath(area, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.thickness * widen);
        paint.setColor(set.color);
        canvas.drawPath(path, paint);
    }

    private float xOf(int index, int count, float left, float right) {
        return count > 1 ? left + (right - left) * index / (count - 1) : left;
    }

    private float yOf(float value, float top, float bottom) {
        return bottom - (bottom - top) * (value - minValue) / (maxValue - minValue);
    }
}
