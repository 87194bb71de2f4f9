/*
 * Contract for a view that tracks a ViewPager's pages, itself a page-change listener, and can
 * relay those events to another listener.
 */
package com.garvivex.android.common.ui;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    public void setViewPager(ViewPager view);
    public void setViewPager(ViewPager view, int initial_position);
    public void notifyDataSetChanged();
    public void setCurrentItem(int item);
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
