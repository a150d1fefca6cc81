/*
 * Paints one dial pad key: a digit on the left, up to two stacked letter rows to its right and an
 * optional voicemail icon. init builds the paints, then reads text, sizes, margin, color, icon and
 * a debug flag from layout attributes by styleable index, and measures the text widths once.
 * onMeasure ignores the content and sizes the view from the spec and the suggested minimum. onDraw
 * places everything around the padded vertical center. Only the digit and the icon's visibility
 * can change after construction, and each change schedules a redraw.
 */
package ru.beldavo.rtuprototype.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obvovio.mayakmobile.demo.R;

/**
 * View drawing an entire dial pad button, including digit, letters and voicemail icon (if
 * shown).
 */
public class DialpadButton extends View
{
    // number
    private String mNumber;
    private Paint mNumberPaint;
    /**
     * Cached text widths, set by the recalc methods and used in onDraw to place the letters right
     * after the digit.
     */
    private float mNumberWidth;
    private float mNumberSize;

    // letters
    private String mLettersEng;
    private String mLettersRus;

    private float mLetters1Width;
    private float mLetters2Width;

    private float mLettersSize;
    private Paint mLettersPaint;
    private float mLettersLeftMargin;

    // voicemail icon

    private boolean mVoicemailIconVisible;
    private Drawable mVoicemailDrawable;

    // debug

    private boolean mDebugOutline;
    private Paint   mDebugPaint;

    public DialpadButton(Context context)
    {
        super(context);
        init(null);
    }

    public DialpadButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public DialpadButton(Context        context,
                         AttributeSet   attrs,
                         int            defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public DialpadButton(Context        context,
                         AttributeSet   attrs,
                         int            defStyleAttr,
                         int            defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        // Fallback size in pixels for text and icon when an attribute is absent or the view is
        // created from code.
        final float DEFAULT_TEXT_SIZE = 15;

        Context context = getContext();

        // NUMBER
        mNumberPaint = new Paint();
        mNumberPaint.setColor(Color.BLACK);
        mNumberPaint.setTextSize(DEFAULT_TEXT_SIZE);
        mNumberPaint.setStyle(Paint.Style.FILL);
        mNumberPaint.setAntiAlias(true);

        // LETTERS
        mLettersPaint = new Paint();
        mLettersPaint.setColor(Color.BLACK);
        mLettersPaint.setTextSize(DEFAULT_TEXT_SIZE);
        mLettersPaint.setStyle(Paint.Style.FILL);
        mLettersPaint.setAntiAlias(true);

        // DEBUG

        mDebugOutline = false;

        mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.GREEN);
        mDebugPaint.setStyle(Paint.Style.STROKE);

        mLettersLeftMargin = 10;

        // READ ATTRS

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton);

            // Attributes are read by position in the DialpadButton styleable: 0 digit, 1 and 2
            // letter rows, 3 color, 4 icon, 5 icon size, 6 digit size, 7 letter size, 8 margin, 9
            // debug flag.
            mNumber = a.getString(0);

            mNumberSize = a.getDimension(6, DEFAULT_TEXT_SIZE);
            mNumberPaint.setTextSize(mNumberSize);

            mLettersEng = a.getString(1);
            mLettersRus = a.getString(2);

            mLettersSize = a.getDimension(7, DEFAULT_TEXT_SIZE);
            mLettersPaint.setTextSize(mLettersSize);

            mLettersLeftMargin = a.getDimension(8, 10);

            // The same color is applied to both the digit and the letters.
            int digitColor = a.getColor(3, Color.BLACK);
            mNumberPaint.setColor(digitColor);
            mLettersPaint.setColor(digitColor);

            mVoicemailDrawable = a.getDrawable(4);
            if(mVoicemailDrawable != null) {
                float voicemailIconSize = a.getDimension(5, DEFAULT_TEXT_SIZE);
                // The icon is scaled uniformly so its height equals the requested size. Example: a
                // 48-pixel-tall icon with size 24 gets coeff 0.5 and bounds of half its intrinsic
                // width by 24.
                float coeff = voicemailIconSize/mVoicemailDrawable.getIntrinsicHeight();
                mVoicemailDrawable.setBounds(0, 0, (int)(mVoicemailDrawable.getIntrinsicWidth() * coeff), (int) (mVoicemailDrawable.getIntrinsicHeight() * coeff));
            }

            mDebugOutline = a.getBoolean(9, false);

            a.recycle();
        }

        // The icon is visible by default only when a drawable was supplied;
        // setVoiceMailIconVisibility can change this later.
        mVoicemailIconVisible = mVoicemailDrawable != null;

        // Widths are measured only after the text sizes above have been applied to the paints, so
        // they match what onDraw renders.
        recalcDigitSize();
        recalcLetters1Size();
        recalcLetters2Size();
    }

    public void setVoiceMailIconVisibility(boolean isVisible)
    {
        mVoicemailIconVisible = isVisible;
        invalidate();
    }

    private void recalcDigitSize()
    {
        // digit width
        if (mNumber != null) {
            mNumberWidth = mNumberPaint.measureText(mNumber);
        } else {
            mNumberWidth = 0;
        }
    }

    private void recalcLetters1Size()
    {
        if (mLettersEng != null) {
            mLetters1Width = mLettersPaint.measureText(mLettersEng);
        } else {
            mLetters1Width = 0;
        }
    }

    private void recalcLetters2Size()
    {
        if (mLettersRus != null) {
            mLetters2Width = mLettersPaint.measureText(mLettersRus);
        } else {
            mLetters2Width = 0;
        }
    }

    public void setDigit(String digit)
    {
        // Only the cached width changes. Measurement does not depend on the text, so invalidate
        // without requestLayout is enough.
        mNumber = digit;
        recalcDigitSize();
        invalidate();
    }

    public String getDigit() {
        return mNumber;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Suggested minimums come from the minimum size or the background, not from the text, so
        // wrap_content yields that minimum.
        int widthMin = getSuggestedMinimumWidth();
        int heightMin = getSuggestedMinimumHeight();

        int resolvedMeasuredWidth = resolveMeasured(widthMeasureSpec, widthMin);
        int resolvedMeasuredHeight = resolveMeasured(heightMeasureSpec, heightMin);

        setMeasuredDimension(resolvedMeasuredWidth, resolvedMeasuredHeight);
    }


    /**
     * UNSPECIFIED takes the desired size, AT_MOST takes the smaller of the spec size and the
     * desired size, and EXACTLY takes the spec size.
     */
    private int resolveMeasured(int measureSpec, int desired)
    {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);

        switch(MeasureSpec.getMode(measureSpec))
        {
            case MeasureSpec.UNSPECIFIED:
                result = desired;
                break;

            case MeasureSpec.AT_MOST:
                result = Math.min(specSize, desired);
                break;

            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // DEBUG

        if (mDebugOutline) {
            canvas.drawRect(0, 0, getWidth()-1, getHeight()-1, mDebugPaint);
        }

        // The rect is reused for every debug outline. centerY below is the middle of the padded
        // area, computed in integer arithmetic before conversion: a height of 101 with no padding
        // gives 50. lettersY2 is one letter line height above it and marks the top of the first
        // letter row.
        RectF rect = new RectF();

        // VERTICAL POSITIONS

        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom())/2;
        // top position
        float lettersY2 = centerY - (mLettersPaint.descent() - mLettersPaint.ascent())*2/2f;

        // digit

        if(mNumber != null) {
            float left, top, right, bottom;

            left = getPaddingLeft();
            right = getPaddingLeft() + mNumberWidth - 1;
            // ascent is negative, so the digit's ascent box is centered on centerY. With ascent
            // -40, the top is centerY - 20 and the baseline is centerY + 20.
            top = centerY + mNumberPaint.ascent()/2;
            bottom = centerY - mNumberPaint.ascent()/2;

            canvas.drawText(mNumber, left, bottom, mNumberPaint);

            if (mDebugOutline) {
                rect.set(left, top, right, bottom);
                canvas.drawRect(rect, mDebugPaint);
            }
        }

        // letters

        if (mLettersEng != null) {
            float left, top, right, bottom;

            // Both letter rows start after the digit plus the left margin; a null digit
            // contributes width 0.
            left = getPaddingLeft() + mNumberWidth + mLettersLeftMargin;
            right = left + mLetters1Width;
            top = lettersY2;
            // The baseline sits one ascent below the row top.
            bottom = top - mLettersPaint.ascent();

            canvas.drawText(mLettersEng, left, bottom, mLettersPaint);

            if (mDebugOutline) {
                rect.set(left, top, right, bottom);
                canvas.drawRect(rect, mDebugPaint);
            }
        }

        if (mLettersRus != null) {
            float left, top, right, bottom;

            left = getPaddingLeft() + mNumberWidth + mLettersLeftMargin;
            right = left + mLetters2Width;
            // The second row starts one full line height below the first, which puts its top at
            // centerY.
            top = lettersY2 - mLettersPaint.ascent() + mLettersPaint.descent();
            bottom = top - mLettersPaint.ascent();

            canvas.drawText(mLettersRus, left, bottom, mLettersPaint);

            if (mDebugOutline) {
                rect.set(left, top, right, bottom);
                canvas.drawRect(rect, mDebugPaint);
            }
        }

        // voicemail
        if ((mVoicemailIconVisible || isInEditMode()) && mVoicemailDrawable != null) {
            canvas.save();

            float x = getPaddingLeft() + mNumberWidth + mLettersLeftMargin;
            // The icon's top is one line height below the first row, which is centerY, the same
            // top as the second letter row.
            float y = lettersY2
                    + (mLettersPaint.descent() - mLettersPaint.ascent())*1;
            // save and restore around the translation keep later drawing in view coordinates,
            // since the drawable's bounds start at 0,0.
            canvas.translate(x, y);

            mVoicemailDrawable.draw(canvas);

            if (mDebugOutline) {
                canvas.drawRect(mVoicemailDrawable.getBounds(), mDebugPaint);
            }

            canvas.restore();
        }

        // DEBUG

        if (mDebugOutline) {
            canvas.drawLine(0, centerY, getWidth(), centerY, mDebugPaint);
        }
    }
}
