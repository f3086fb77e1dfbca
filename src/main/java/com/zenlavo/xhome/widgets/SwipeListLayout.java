package com.zenlavo.xhome.widgets;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Swipe row with two children: the back layer first, the front layer second. Dragging the front
 * layer to the left reveals the back layer, which sits at the right end at its own content width.
 * Each change of status is reported once, when it is decided; the slide follows.
 */
public class SwipeListLayout extends FrameLayout {

    public enum Status {Open, Close}

    public interface OnSwipeStatusListener {
        void onStatusChanged(Status status);

        void onStartCloseAnimation();

        void onStartOpenAnimation();
    }

    ViewDragHelper mDragHelper;
    View hiddenView;
    View itemView;
    int hiddenViewWidth;
    Status status = Status.Close;
    OnSwipeStatusListener listener;

    public SwipeListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void setOnSwipeStatusListener(OnSwipeStatusListener listener) {
        this.listener = listener;
    }

    public void setStatus(Status status, boolean smooth) {
        int left = status == Status.Open ? -hiddenViewWidth : 0;
        if (smooth && mDragHelper.smoothSlideViewTo(itemView, left, 0)) {
            if (listener != null) {
                if (status == Status.Open)
                    listener.onStartOpenAnimation();
                else
                    listener.onStartCloseAnimation();
            }
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            mDragHelper.abort();
            itemView.offsetLeftAndRight(left - itemView.getLeft());
        }
        if (this.status != status) {
            this.status = status;
            if (listener != null)
                listener.onStatusChanged(status);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hiddenView = getChildAt(0);
        itemView = getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The back layer is measured again at its content width and the row's height, so only
        // its buttons are revealed even when the layout gives it match_parent.
        hiddenView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        hiddenViewWidth = hiddenView.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        hiddenView.layout(getWidth() - hiddenViewWidth, 0, getWidth(), hiddenView.getMeasuredHeight());
        int itemLeft = status == Status.Open ? -hiddenViewWidth : 0;
        itemView.layout(itemLeft, itemView.getTop(), itemLeft + itemView.getWidth(), itemView.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == itemView;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return hiddenViewWidth;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(-hiddenViewWidth, Math.min(0, left));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // A horizontal drag keeps the enclosing list or scroll view from taking the gesture.
            if (mDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING)
                getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling decides by its direction; a slow release opens past half the back layer.
            boolean open = xvel < 0 || (xvel == 0 && itemView.getLeft() < -hiddenViewWidth / 2);
            setStatus(open ? Status.Open : Status.Close, true);
        }
    }
}
