// Stand-in for MPAndroidChart 3.0 (YAxis): the chart's left axis, labelled with the lowest and highest value.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
