package com.garvivex.android.common.ui.actionbarpulltorefresh;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.garvivex.android.common.ui.actionbarpulltorefresh.listeners.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list (or other views) and notices a downward drag that starts on a pullable view
 * scrolled to its top. Once the drag passes the threshold (touch slop plus PULL_DISTANCE_DP) the
 * listener's onRefreshStarted is called once and the layout stays refreshing, ignoring further
 * pulls, until setRefreshComplete(). Set up with ActionBarPullToRefresh.
 */
public class PullToRefreshLayout extends FrameLayout {
    private static final int PULL_DISTANCE_DP = 48;

    private final int touch_slop;
    private final int refresh_threshold;
    private final List<View> pullable_views = new ArrayList<>();
    private OnRefreshListener listener;
    private boolean refreshing;

    /** The pullable view under the current gesture's down event, if it was at its top. */
    private View pulled_view;
    private float initial_x, initial_y;
    private boolean dragging;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touch_slop = ViewConfiguration.get(context).getScaledTouchSlop();
        refresh_threshold = touch_slop
                + Math.round(PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
    }

    void setup(int[] pullable_ids, OnRefreshListener listener) {
        this.listener = listener;
        pullable_views.clear();
        if (pullable_ids == null || pullable_ids.length == 0) {
            for (int i = 0; i < getChildCount(); i++) {
                pullable_views.add(getChildAt(i));
            }
        } else {
            for (int id : pullable_ids) {
                View view = findViewById(id);
                if (view != null) {
                    pullable_views.add(view);
                }
            }
        }
    }

    /**
     * Ends the refresh, so the next pull starts a new one.
     */
    public void setRefreshComplete() {
        refreshing = false;
        resetGesture();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached for the gesture this layout intercepted, or when no child took the down event.
        boolean handled = handleTouch(event);
        return handled || pulled_view != null || super.onTouchEvent(event);
    }

    /**
     * Follows one gesture. Returns true while it is a pull this layout owns.
     */
    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetGesture();
                if (listener != null && !refreshing) {
                    initial_x = event.getX();
                    initial_y = event.getY();
                    pulled_view = pullableViewAt(initial_x, initial_y);
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (pulled_view == null || refreshing) {
                    return false;
                }
                float dy = event.getY() - initial_y;
                float dx = event.getX() - initial_x;
                if (!dragging) {
                    if (dy > touch_slop && dy > Math.abs(dx)) {
                        dragging = true;
                    } else if (dy < -touch_slop || Math.abs(dx) > touch_slop) {
                        // Scrolling up or sideways: leave the gesture to the child.
                        pulled_view = null;
                        return false;
                    }
                }
                if (dragging && dy >= refresh_threshold) {
                    View view = pulled_view;
                    refreshing = true;
                    resetGesture();
                    listener.onRefreshStarted(view);
                    return true;
                }
                return dragging;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was_dragging = dragging;
                resetGesture();
                return was_dragging;
        }
        return dragging;
    }

    private void resetGesture() {
        pulled_view = null;
        dragging = false;
    }

    /**
     * The shown pullable view containing the point (in this layout's coordinates), if it is
     * scrolled to its top; otherwise null.
     */
    private View pullableViewAt(float x, float y) {
        Rect rect = new Rect();
        for (View view : pullable_views) {
            if (!view.isShown()) {
                continue;
            }
            view.getDrawingRect(rect);
            offsetDescendantRectToMyCoords(view, rect);
            if (rect.contains((int) x, (int) y)) {
                return isScrolledToTop(view) ? view : null;
            }
        }
        return null;
    }

    private static boolean isScrolledToTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0
                        && list.getChildAt(0).getTop() >= list.getListPaddingTop());
        }
        return !view.canScrollVertically(-1);
    }
}
