package ru.beldavo.rtuprototype.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of PhoneActivity's tabs (layout phone_activity, id pager).
 */
public class BreakableViewPager extends ViewPager {

    public BreakableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
