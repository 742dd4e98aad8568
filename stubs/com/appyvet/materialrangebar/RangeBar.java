// Stand-in for MaterialRangeBar (no registry serves it): a bar of ticks with two pins; pressing near a pin
// and moving drags it from tick to tick, and the listener hears touch started, range changed, touch ended.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeBarChangeListener listener;
    private String[] tickLabels = new String[0];
    private int tickStart = 0, tickEnd = 5, leftIndex = 0, rightIndex = 5;
    private boolean draggingLeft;

    /**
     * Only plain View attributes are read; the real bar also takes its ticks, colours and pins
     * from its own layout attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setTickBottomLabels(String[] labels) {
        tickLabels = labels;
        invalidate();
    }

    public void setTickStart(float start) {
        tickStart = (int) start;
        leftIndex = 0;
        invalidate();
    }

    public void setTickEnd(float end) {
        tickEnd = (int) end;
        rightIndex = tickEnd - tickStart;
        invalidate();
    }

    /**
     * Counts one per tick, tickStart plus the pin's index; the real bar scales the index by its
     * tick interval.
     */
    public String getLeftPinValue() {
        return String.valueOf(tickStart + leftIndex);
    }

    public String getRightPinValue() {
        return String.valueOf(tickStart + rightIndex);
    }

    private float tickX(int index) {
        int ticks = Math.max(1, tickEnd - tickStart);
        return getPaddingLeft() + 20 + index * (getWidth() - getPaddingLeft() - getPaddingRight() - 40f) / ticks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            draggingLeft = event.getX() < (tickX(leftIndex) + tickX(rightIndex)) / 2 || event.getX() <= tickX(leftIndex);
            if (listener != null) listener.onTouchStarted(this);
            return true;
        }
        int index = 0;
        for (int i = 0; i <= tickEnd - tickStart; i++) {
            if (Math.abs(tickX(i) - event.getX()) < Math.abs(tickX(index) - event.getX())) index = i;
        }
        if (draggingLeft) leftIndex = Math.min(index, rightIndex);
        else rightIndex = Math.max(index, leftIndex);
        if (listener != null) listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) listener.onTouchEnded(this);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(6);
        canvas.drawLine(tickX(0), y, tickX(tickEnd - tickStart), y, paint);
        paint.setColor(Color.rgb(0xfc, 0x85, 0x29));
        canvas.drawLine(tickX(leftIndex), y, tickX(rightIndex), y, paint);
        canvas.drawCircle(tickX(leftIndex), y, 16, paint);
        canvas.drawCircle(tickX(rightIndex), y, 16, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(28);
        for (int i = 0; i < tickLabels.length; i++) canvas.drawText(tickLabels[i], tickX(i) - 8, y + 48, paint);
    }

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
        void onTouchStarted(RangeBar rangeBar);
        void onTouchEnded(RangeBar rangeBar);
    }
}
