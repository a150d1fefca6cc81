/*
 * Extends the platform Preference so callers can force the visibility of its widget frame across
 * view rebuilds. The visibility of the first inflated view's frame is recorded. After that, or
 * after setWidgetFrameVisibility, each getView applies the stored value.
 */
package ru.beldavo.rtuprototype.preferences.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ManagedPreference extends Preference {

    /**
     * True until the first view with a widget frame is built or a visibility is set explicitly.
     */
    private boolean mFirstInflation = true;
    private int mWidgetFrameVisibility = View.VISIBLE;

    public ManagedPreference(Context context) {
        super(context);
    }

    public ManagedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ManagedPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View preferenceView = super.getView(convertView, parent);
        View widgetFrame = preferenceView.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            // The first inflated view's frame visibility becomes the stored value, unless a
            // value was already set through setWidgetFrameVisibility before the first getView,
            // in which case that value is applied. Later views get the stored value.
            if (mFirstInflation) {
                mFirstInflation = false;
                mWidgetFrameVisibility = widgetFrame.getVisibility();
            } else {
                widgetFrame.setVisibility(mWidgetFrameVisibility);
            }
        }
        return preferenceView;
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    /**
     * Stores the value and marks the first inflation as done, so getView applies the value instead
     * of reading it. It then requests a rebuild. Pass View.VISIBLE, INVISIBLE or GONE.
     */
    public void setWidgetFrameVisibility(int visibility) {
        mWidgetFrameVisibility = visibility;
        mFirstInflation = false;
        notifyChanged();
    }
}
