// Stand-in for MPAndroidChart 3.0 (LineDataSet): the entries of one line (in x order) and how it is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    /**
     * The library also offers CUBIC_BEZIER and HORIZONTAL_BEZIER modes.
     */
    public enum Mode { LINEAR, STEPPED }

    private final String mLabel;
    private List<Entry> mValues;
    private int mColor = Color.rgb(140, 234, 255);
    private float mLineWidth = 2.5f;
    private boolean mDrawCircles = true;
    private boolean mDrawValues = true;
    private int mValueTextColor = Color.BLACK;
    private Mode mMode = Mode.LINEAR;

    public LineDataSet(List<Entry> values, String label) {
        mValues = values;
        mLabel = label;
    }

    /**
     * Only swaps the list; the library's setValues also recalculates the set's range, but here
     * only LineData.notifyDataChanged does.
     */
    public void setValues(List<Entry> values) {
        mValues = values;
    }

    public void setDrawIcons(boolean enabled) {
        // Entries here carry no icons.
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public Entry getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public String getLabel() {
        return mLabel;
    }

    public int getColor() {
        return mColor;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public Mode getMode() {
        return mMode;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }
}
