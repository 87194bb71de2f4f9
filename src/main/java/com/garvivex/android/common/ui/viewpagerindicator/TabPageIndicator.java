/*
 * Keeps a horizontal strip of TextView tabs in step with a bound ViewPager in both directions.
 * setViewPager registers this view as the pager's page-change listener and builds the tabs with
 * notifyDataSetChanged. A tab click moves the pager, and the pager's onPageSelected callback comes
 * back to selectTab, which sets each tab's selected state and alpha and centres the current tab. A
 * pager with an adapter must be bound before notifyDataSetChanged or setCurrentItem is called.
 */
package com.garvivex.android.common.ui.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvivex.android.common.ui.PageIndicator;

/**
 * A scrolling row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle (or
 * the 1-based page number when that is null). Tapping a tab moves the pager to its page; the tab
 * of the current page is selected and scrolled into the middle. Page-change events of the pager
 * are passed on to the listener set with setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
    /**
     * Alpha of every tab except the current one, which is drawn fully opaque.
     */
    private static final float UNSELECTED_ALPHA = 0.5f;

    private final LinearLayout tab_layout;
    private ViewPager view_pager;
    private ViewPager.OnPageChangeListener listener;

    private final View.OnClickListener tab_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View tab) {
            if (view_pager != null) {
                // The tag holds the index set when the tabs were built, which is the page index to
                // show.
                view_pager.setCurrentItem((Integer) tab.getTag());
            }
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Few tabs share the full width; many tabs scroll.
        setFillViewport(true);
        tab_layout = new LinearLayout(context);
        tab_layout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tab_layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again is ignored, so the listener is not added twice and the tabs
        // are not rebuilt.
        if (view_pager == view) {
            return;
        }
        // Checked before any state changes, so a rejected pager leaves the old binding in place.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have an adapter.");
        }
        // The previous pager is detached so its page changes no longer move these tabs.
        if (view_pager != null) {
            view_pager.removeOnPageChangeListener(this);
        }
        view_pager = view;
        view_pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initial_position) {
        setViewPager(view);
        setCurrentItem(initial_position);
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    @Override
    public void notifyDataSetChanged() {
        // The old tabs are removed first, so a call after the adapter's count changes rebuilds the
        // strip from scratch.
        tab_layout.removeAllViews();
        PagerAdapter adapter = view_pager.getAdapter();
        // 12dp in pixels: on a density-2 screen this is 24 px, giving 24 px side padding and 12 px
        // top and bottom.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title != null ? title : Integer.toString(i + 1));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setTag(i);
            tab.setFocusable(true);
            tab.setOnClickListener(tab_click_listener);
            // Zero width with weight 1 splits the row's width equally among the tabs.
            tab_layout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        selectTab(view_pager.getCurrentItem());
        requestLayout();
    }

    @Override
    public void setCurrentItem(int item) {
        if (view_pager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        view_pager.setCurrentItem(item);
        // selectTab runs here as well as from onPageSelected, so the tabs update even when the
        // pager reports no page change.
        selectTab(item);
    }

    private void selectTab(int item) {
        for (int i = 0; i < tab_layout.getChildCount(); i++) {
            View tab = tab_layout.getChildAt(i);
            tab.setSelected(i == item);
            tab.setAlpha(i == item ? 1f : UNSELECTED_ALPHA);
        }
        // The selected state is applied to every tab before scrolling, and an out-of-range item
        // leaves all tabs unselected.
        scrollToTab(item);
    }

    private void scrollToTab(int item) {
        final View tab = tab_layout.getChildAt(item);
        if (tab == null) {
            return;
        }
        // Posted, because before the first layout the tab has no position yet.
        post(new Runnable() {
            @Override
            public void run() {
                // Centres the tab. With a 1080 px strip and a 200 px tab at left 1500, the scroll
                // target is 1500 - 440 = 1060; HorizontalScrollView clamps targets past either
                // end.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float position_offset, int position_offset_pixels) {
        if (listener != null) {
            listener.onPageScrolled(position, position_offset, position_offset_pixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tabs are updated before the outer listener runs, so that listener already sees the
        // new tab selected.
        selectTab(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
