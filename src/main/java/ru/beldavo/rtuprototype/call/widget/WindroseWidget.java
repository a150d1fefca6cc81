/*
 * Touch events drive a small state machine: ACTION_DOWN near the centre grabs the handle, each
 * move clamps it inside the ring and recomputes the target under it, and ACTION_UP triggers that
 * target. The fields mGrabbed, mHandleX/mHandleY and mActiveTarget carry this state from
 * onTouchEvent to onDraw, which reads them to place the handle and pick each target's drawable
 * state. Target positions are not stored; they are computed from the current view size each time
 * they are needed. ping() only records a start time, and onDraw keeps redrawing itself until the
 * ring animation has run out.
 */
package ru.beldavo.rtuprototype.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The incoming-call target wheel: a handle in the middle and the targets of a resource array on a
 * ring around it, target i at angle 360 * i / count counterclockwise from the right (so of four
 * targets 0 is right, 1 top, 2 left, 3 bottom); null array entries leave their place empty.
 * Dragging the handle onto a target and letting go triggers it.
 */
public class WindroseWidget extends View {

    /**
     * On a grab, onGrabbedStateChange(CENTER_HANDLE) comes before onGrabbed. On release,
     * onGrabbedStateChange(NO_HANDLE) comes first, then onReleased, then onTrigger and
     * onFinishFinalAnimation if the handle was on a target. A cancel sends only
     * onGrabbedStateChange(NO_HANDLE).
     */
    public interface OnTriggerListener {
        int NO_HANDLE = 0;
        int CENTER_HANDLE = 1;

        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    /**
     * The target under the handle gets the active and focused states and every other target gets
     * an empty state, so state-list drawables choose the look.
     */
    private static final int[] STATE_ACTIVE = {android.R.attr.state_active, android.R.attr.state_focused};
    private static final int[] STATE_INACTIVE = {};
    private static final long PING_DURATION = 600;

    private final float mHandleRadius;
    private final float mTargetRadius;
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Drawable[] mTargets = new Drawable[0];
    private Drawable[] mTargetBkgs = new Drawable[0];
    private OnTriggerListener mListener;

    private boolean mGrabbed;
    private int mActiveTarget = -1;
    private float mHandleX, mHandleY;
    /**
     * Uptime milliseconds at the start of the ping ring; -1 means no ping is running.
     */
    private long mPingStart = -1;

    public WindroseWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels here.
        mHandleRadius = 36 * density;
        mTargetRadius = 32 * density;
        mHandlePaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * density);
        mRingPaint.setColor(Color.LTGRAY);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mListener = listener;
    }

    public void setTargetResources(int resourceId) {
        mTargets = loadDrawables(resourceId);
        invalidate();
    }

    public void setTargetBkgResources(int resourceId) {
        mTargetBkgs = loadDrawables(resourceId);
        invalidate();
    }

    /**
     * Sends a ring out from the handle to draw the eye to it.
     */
    public void ping() {
        mPingStart = SystemClock.uptimeMillis();
        invalidate();
    }

    private Drawable[] loadDrawables(int resourceId) {
        TypedArray array = getResources().obtainTypedArray(resourceId);
        Drawable[] drawables = new Drawable[array.length()];
        for (int i = 0; i < drawables.length; i++) {
            int id = array.getResourceId(i, 0);
            // An entry that is not a resource gives null, but it still counts in the array length,
            // so the angles of the other targets keep their places.
            drawables[i] = id == 0 ? null : getResources().getDrawable(id);
        }
        array.recycle();
        return drawables;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 4 × (32 + 36) = 272 dp; resolveSize lets an exact or smaller parent
        // size override it.
        int size = (int) (4 * (mTargetRadius + mHandleRadius));
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private float centerX() {
        return getWidth() / 2f;
    }

    private float centerY() {
        return getHeight() / 2f;
    }

    private float ringRadius() {
        // Target centres sit half a target radius in from the shorter side, so the targets stay
        // inside the view: a 272 dp view gives 136 − 32 = 104 dp.
        return Math.min(getWidth(), getHeight()) / 2f - mTargetRadius;
    }

    private float targetX(int i) {
        return centerX() + ringRadius() * (float) Math.cos(2 * Math.PI * i / mTargets.length);
    }

    private float targetY(int i) {
        // Screen y grows downward, so the sine is subtracted: target 1 of 4 (90°) lands above the
        // centre.
        return centerY() - ringRadius() * (float) Math.sin(2 * Math.PI * i / mTargets.length);
    }

    /**
     * Index of the target at (x, y), or -1.
     */
    private int targetAt(float x, float y) {
        for (int i = 0; i < mTargets.length; i++) {
            // The hit area is 1.2 times the drawn radius (38.4 dp). When hit areas overlap, the
            // lowest index wins.
            if (mTargets[i] != null && Math.hypot(x - targetX(i), y - targetY(i)) <= mTargetRadius * 1.2f) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mGrabbed) {
            canvas.drawCircle(centerX(), centerY(), ringRadius(), mRingPaint);
        }
        int r = (int) mTargetRadius;
        for (int i = 0; i < mTargets.length; i++) {
            if (mTargets[i] == null) {
                continue;
            }
            int x = (int) targetX(i);
            int y = (int) targetY(i);
            // The background array may be shorter than the target array or have gaps.
            if (i < mTargetBkgs.length && mTargetBkgs[i] != null) {
                mTargetBkgs[i].setBounds(x - r, y - r, x + r, y + r);
                mTargetBkgs[i].draw(canvas);
            }
            mTargets[i].setState(i == mActiveTarget ? STATE_ACTIVE : STATE_INACTIVE);
            mTargets[i].setBounds(x - r, y - r, x + r, y + r);
            mTargets[i].draw(canvas);
        }
        float hx = mGrabbed ? mHandleX : centerX();
        float hy = mGrabbed ? mHandleY : centerY();
        canvas.drawCircle(hx, hy, mHandleRadius, mHandlePaint);
        if (mPingStart >= 0 && !mGrabbed) {
            long elapsed = SystemClock.uptimeMillis() - mPingStart;
            if (elapsed < PING_DURATION) {
                // At 300 ms, fraction is 0.5: alpha 127 and a ring 1.5 times the handle radius.
                // Alpha goes back to 255 because the grab ring uses the same paint.
                float fraction = elapsed / (float) PING_DURATION;
                mRingPaint.setAlpha((int) (255 * (1 - fraction)));
                canvas.drawCircle(hx, hy, mHandleRadius * (1 + fraction), mRingPaint);
                mRingPaint.setAlpha(255);
                postInvalidateDelayed(16);
            } else {
                mPingStart = -1;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch more than 54 dp (1.5 handle radii) from the centre is refused, so this
                // view gets none of the rest of that gesture.
                if (Math.hypot(x - centerX(), y - centerY()) > mHandleRadius * 1.5f) {
                    return false;
                }
                setGrabbed(true);
                moveHandle(x, y);
                if (mListener != null) {
                    mListener.onGrabbed(this, OnTriggerListener.CENTER_HANDLE);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mGrabbed) {
                    moveHandle(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mGrabbed) {
                    setGrabbed(false);
                    if (mListener != null) {
                        mListener.onReleased(this, OnTriggerListener.CENTER_HANDLE);
                    }
                    // The target comes from the last clamped handle position, not from the up
                    // event. setGrabbed(false) clears only mActiveTarget, so that position is
                    // still there.
                    int target = targetAt(mHandleX, mHandleY);
                    if (target >= 0) {
                        trigger(target);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mGrabbed) {
                    setGrabbed(false);
                }
                return true;
        }
        return false;
    }

    private void moveHandle(float x, float y) {
        // The handle stays inside the ring of targets.
        float dx = x - centerX();
        float dy = y - centerY();
        float distance = (float) Math.hypot(dx, dy);
        float limit = ringRadius();
        if (distance > limit) {
            // Scaling keeps the direction: with a 104 dp ring, a finger 208 dp out is pulled back
            // to half its offset.
            dx = dx * limit / distance;
            dy = dy * limit / distance;
        }
        mHandleX = centerX() + dx;
        mHandleY = centerY() + dy;
        mActiveTarget = targetAt(mHandleX, mHandleY);
        invalidate();
    }

    private void setGrabbed(boolean grabbed) {
        mGrabbed = grabbed;
        if (!grabbed) {
            mActiveTarget = -1;
        }
        invalidate();
        if (mListener != null) {
            mListener.onGrabbedStateChange(this, grabbed ? OnTriggerListener.CENTER_HANDLE : OnTriggerListener.NO_HANDLE);
        }
    }

    private void trigger(int target) {
        if (mListener != null) {
            mListener.onTrigger(this, target);
            // No animation runs here, so onFinishFinalAnimation follows onTrigger at once.
            mListener.onFinishFinalAnimation();
        }
    }
}
