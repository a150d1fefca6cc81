/*
 * Draws a row of mN bottom-aligned bars of increasing height, like a signal meter, and fills the
 * first mValue of them. Border color, fill color and bar count (default 4) come from the
 * QualityStatus styleable. update clamps a value into [0, mN] and redraws.
 */
package ru.beldavo.rtuprototype.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.obvovio.mayakmobile.demo.R;

public class QualityStatus extends View
{
    private final int mBorderColor;
    private final int mFillerColor;
    private int mN;
    private Paint mBorderPaint;
    private Paint mFillerPaint;
    private int mValue;
    private int mPadding;

    public QualityStatus(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                                        R.styleable.QualityStatus, 0, 0);

        try {
            mBorderColor = a.getColor(0, context.getResources().getColor(android.R.color.white));
            mFillerColor = a.getColor(1, context.getResources().getColor(android.R.color.holo_blue_bright));
            mN = a.getInteger(2, 4);
        } finally {
            a.recycle();
        }

        init(context);
    }

    private void init(Context context)
    {
        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        mFillerPaint = new Paint();
        mFillerPaint.setColor(mFillerColor);
        mFillerPaint.setStyle(Paint.Style.FILL);

        // -1 leaves every bar unfilled until the first update.
        mValue = -1;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        final float DPI = metrics.xdpi;

        // A gap of about one density-independent pixel, derived from horizontal dpi: 320 xdpi
        // gives 2 pixels.
        mPadding = Math.round(1 * (DPI / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Each bar gets an equal share of what remains after the mN-1 gaps. Example: width 100, 4
        // bars and gap 2 give (100-6)/4 = 23.
        int width = (int)((getWidth() - (mN-1)*mPadding)/mN);

        for(int i = 0; i < mN; i++) {
            int left = width * i + mPadding*i;
            // The step height is truncated before multiplying: height 30 with 4 bars gives 7, 14,
            // 21 and 28, each bar sitting on the bottom edge.
            int currentHeight = (int) ((float) getHeight() / mN) * (i + 1);
            int top = getHeight() - (currentHeight);
            if (i+1 <= mValue) {
                canvas.drawRect(left, top, left + width, top + currentHeight, mFillerPaint);
            }

            // The border is drawn after the fill so it stays visible on filled bars.
            canvas.drawRect(left, top, left + width, top + currentHeight, mBorderPaint);
        }
    }

    public void update(int value)
    {
        mValue = value;

        if (mValue < 0)
            mValue = 0;
        if (mValue > mN)
            mValue = mN;

        invalidate();
    }
}
