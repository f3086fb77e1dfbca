// Stand-in for MPAndroidChart 3.0 (AxisBase): an axis, with the formatter of its labels.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private IAxisValueFormatter mAxisValueFormatter;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    /** The formatter set, or one that prints the plain value. */
    public IAxisValueFormatter getValueFormatter() {
        if (mAxisValueFormatter != null) return mAxisValueFormatter;
        return new IAxisValueFormatter() {
            public String getFormattedValue(float value, AxisBase axis) {
                return String.valueOf(value);
            }
        };
    }
}
