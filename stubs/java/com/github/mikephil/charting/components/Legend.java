// Stand-in for MPAndroidChart 3.0 (Legend): the colour and label of each data set, below the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
