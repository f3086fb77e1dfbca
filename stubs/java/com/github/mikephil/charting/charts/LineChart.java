// Stand-in for MPAndroidChart 3.0 (LineChart): keeps its LineData and draws each data set as a line (stepped in
// STEPPED mode) scaled to the view, over the visible x range that setVisibleXRangeMaximum and moveViewToX set.
// The left axis shows the lowest and highest value, the x axis three labels through its formatter, and the
// legend each data set's colour and label.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Unlike the library's LineChart, which lets the user drag and pinch-zoom, this plain View takes
 * no touch input, so only moveViewToX and setVisibleXRangeMaximum change the visible x range.
 */
public class LineChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private float mVisibleXRangeMax = Float.MAX_VALUE;
    private float mViewLeftX = -Float.MAX_VALUE;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the data and redraws at once; the library's setData also runs notifyDataSetChanged
     * and redraws only when invalidate is called.
     */
    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMax = maxXRange;
        invalidate();
    }

    /** Scrolls so that x is the left edge, as far as the data reaches. */
    public void moveViewToX(float x) {
        mViewLeftX = x;
        invalidate();
    }

    /**
     * Here this only redraws; the library's version instead recalculates axis ranges and offsets
     * and leaves the redraw to invalidate.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        float text = 10 * dp;
        mPaint.setTextSize(text);
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getXMin() > mData.getXMax()) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float range = Math.min(mVisibleXRangeMax, mData.getXMax() - mData.getXMin());
        if (range <= 0) range = 1;
        float left = Math.max(mData.getXMin(), Math.min(mViewLeftX, mData.getXMax() - range));
        float lo = mData.getYMin(), hi = mData.getYMax();
        if (hi == lo) {
            lo -= 1;
            hi += 1;
        }
        String loLabel = label(mAxisLeft, lo), hiLabel = label(mAxisLeft, hi);
        float cl = getPaddingLeft() + Math.max(mPaint.measureText(loLabel), mPaint.measureText(hiLabel)) + 4 * dp;
        float cr = getWidth() - getPaddingRight() - 4 * dp;
        float ct = getPaddingTop() + text;
        float cb = getHeight() - getPaddingBottom() - 3 * text;

        mPaint.setColor(mAxisLeft.getTextColor());
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(hiLabel, cl - 4 * dp, ct + text / 2, mPaint);
        canvas.drawText(loLabel, cl - 4 * dp, cb, mPaint);
        mPaint.setColor(mXAxis.getTextColor());
        Paint.Align[] aligns = {Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT};
        for (int i = 0; i < 3; i++) {
            mPaint.setTextAlign(aligns[i]);
            canvas.drawText(label(mXAxis, left + range * i / 2), cl + (cr - cl) * i / 2, cb + 1.5f * text, mPaint);
        }

        float legendX = getPaddingLeft();
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            canvas.drawRect(legendX, cb + 2.2f * text, legendX + text, cb + 3.2f * text, mPaint);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(set.getLabel(), legendX + 1.5f * text, cb + 3.1f * text, mPaint);
            legendX += 3 * text + mPaint.measureText(set.getLabel());
        }

        canvas.save();
        canvas.clipRect(cl, ct - text, cr, cb);
        float sx = (cr - cl) / range, sy = (cb - ct) / (hi - lo);
        for (ILineDataSet set : mData.getDataSets()) {
            Path path = new Path();
            float py = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = cl + (e.getX() - left) * sx, y = cb - (e.getY() - lo) * sy;
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                    path.lineTo(x, py);
                    path.lineTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                py = y;
                mPaint.setStyle(Paint.Style.FILL);
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getColor());
                    canvas.drawCircle(x, y, 3 * dp, mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    mPaint.setColor(set.getValueTextColor());
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    // Values are labelled through the left axis's formatter, whereas the library
                    // formats them with the data set's own value formatter.
                    canvas.drawText(label(mAxisLeft, e.getY()), x, y - 4 * dp, mPaint);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * dp);
            canvas.drawPath(path, mPaint);
        }
        canvas.restore();
    }

    private static String label(AxisBase axis, float value) {
        return axis.getValueFormatter().getFormattedValue(value, axis);
    }
}
