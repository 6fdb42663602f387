/*
 * Draws a rectangle outline, centred in the view, whose width-to-height shape follows the set
 * ratio and which is drawn white normally and blue when selected. onDraw sizes it from the view's
 * width or height less a 4-pixel margin.
 */
package com.pellevan.XnExpressBase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

class RatioItemView extends View
{
    private Paint mPaint;
    /**
     * Width divided by height of the drawn frame; 0 is handled as its own case in onDraw.
     */
    private double mRatio= 1.0;

    public RatioItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Does not invalidate, so the new ratio shows at the next draw.
     */
    public void setRatio(final double ratio)
    {
        mRatio= ratio;
    }

    private void init()
    {
        mPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setARGB(255, 255, 255, 255);
        // The stroke straddles the frame edge by 2 pixels each side, which the 4 pixels taken off
        // in onDraw leave room for.
        mPaint.setStrokeWidth(4.0f);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width= MeasureSpec.getSize(widthMeasureSpec);
        final int height= MeasureSpec.getSize(heightMeasureSpec);

    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        int w= getWidth() - 4;
        int h= getHeight() - 4;

        // For a 104x104 view both sides start at 100; ratio 0.5 gives w = 50 and the frame
        // (27,2,77,102), while ratio 2 gives h = 50 and the frame (2,27,102,77).
        if (mRatio != 0) {
            if (mRatio < 1)
                w= (int)(h * mRatio);
            else
                h= (int)((double)w / mRatio);
        }
        // One paint serves both states, so its colour is reset on every draw.
        if (isSelected())
            mPaint.setARGB(255, 32, 110, 138);
        else
            mPaint.setARGB(255, 255, 255, 255);
        final Rect rect= new Rect((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() - w) / 2 + w, (getHeight() - h) / 2 + h);
        canvas.drawRect(rect, mPaint);
        // a ratio of 0 means "free": draw a cross inside the frame
        if (mRatio == 0) {
            canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, mPaint);
            canvas.drawLine(rect.right, rect.top, rect.left, rect.bottom, mPaint);
        }
    }
}
