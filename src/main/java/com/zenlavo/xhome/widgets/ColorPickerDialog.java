package com.zenlavo.xhome.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * Holds the colour picker view and its listener. ColorDimmerDialog embeds the view in its own
 * layout.
 */
public class ColorPickerDialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Hue ring drawn with a SweepGradient around a disc in the chosen colour. A touch maps its
     * angle around the centre to the ring's colour at that angle and reports it.
     */
    public static class ColorPickerView extends View {
        static final int[] COLORS = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFF0000};

        OnColorChangedListener mListener;
        Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public ColorPickerView(Context context, OnColorChangedListener listener, int initialColor) {
            super(context);
            mListener = listener;
            mRingPaint.setStyle(Paint.Style.STROKE);
            mCenterPaint.setColor(initialColor);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mRingPaint.setShader(new SweepGradient(w / 2f, h / 2f, COLORS, null));
            mRingPaint.setStrokeWidth(Math.min(w, h) / 8f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = Math.min(cx, cy);
            canvas.drawCircle(cx, cy, radius - mRingPaint.getStrokeWidth() / 2, mRingPaint);
            canvas.drawCircle(cx, cy, radius * 0.4f, mCenterPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // The gradient starts at 3 o'clock and runs clockwise, as the angle does with
                    // the y axis pointing down.
                    double angle = Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f);
                    float unit = (float) (angle / (2 * Math.PI));
                    if (unit < 0) unit += 1;
                    int color = interpColor(unit);
                    mCenterPaint.setColor(color);
                    invalidate();
                    if (mListener != null)
                        mListener.colorChanged(color);
                    break;
            }
            return true;
        }

        /**
         * Colour at fraction unit (0 to 1) of the way round COLORS, mixing the two neighbours.
         */
        static int interpColor(float unit) {
            float p = unit * (COLORS.length - 1);
            int i = Math.min((int) p, COLORS.length - 2);
            p -= i;
            int c0 = COLORS[i];
            int c1 = COLORS[i + 1];
            return Color.rgb(Math.round(Color.red(c0) + p * (Color.red(c1) - Color.red(c0))),
                    Math.round(Color.green(c0) + p * (Color.green(c1) - Color.green(c0))),
                    Math.round(Color.blue(c0) + p * (Color.blue(c1) - Color.blue(c0))));
        }
    }
}
