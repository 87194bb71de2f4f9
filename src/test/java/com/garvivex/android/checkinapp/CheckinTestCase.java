package com.garvivex.android.checkinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvivex.android.AppTestCase;
import com.garvivex.android.checkinapp.activity.CheckinTabsActivity;
import com.garvivex.android.checkinapp.activity.EventsActivity;
import com.garvivex.android.checkinapp.activity.OrganizationsActivity;
import com.garvivex.android.checkinapp.model.FlattenedPerformance;
import com.garvivex.android.checkinapp.model.FlattenedPerformanceList;
import com.garvivex.android.common.activity.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as a signed-in staff user and walks it to the check-in screens. */
public abstract class CheckinTestCase extends AppTestCase {

    /** Starts the app with a saved session of that user and returns the screen it opens first. */
    protected OrganizationsActivity signedIn(String email) {
        preferences().edit().putString("token", api.signIn(email)).putInt("last_update_onboarding_version", 1).commit();
        start(SplashScreen.class, new Intent(app, SplashScreen.class));
        return next(OrganizationsActivity.class);
    }

    /** The events screen of the solo user's one organization, loaded. */
    protected EventsActivity events() {
        signedIn("solo@example.com");
        EventsActivity events = next(EventsActivity.class);
        waitFor(() -> shown(events).size() > 0);
        return events;
    }

    /** On the solo user's events, taps the performances at these rows (header rows count), then "Check In". */
    protected CheckinTabsActivity tabs(int... rows) {
        EventsActivity events = events();
        for (int row : rows) click(events.findViewById(R.id.event_list_view), row);
        events.findViewById(R.id.events_checkin_btn).performClick();
        return next(CheckinTabsActivity.class);
    }

    /**
     * Taps a tab. Robolectric's TabHost starts no activity for a tab, so the tab's activity is
     * started here from the tab's own intent before the switch, as a device's TabHost does.
     */
    protected <T extends Activity> ActivityController<T> tab(CheckinTabsActivity tabs, String tag, Class<T> type) {
        TabHost host = tabs.findViewById(R.id.checkin_tab_host);
        ActivityController<T> tab = Robolectric.buildActivity(type, shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent()).setup();
        host.setCurrentTabByTag(tag);
        return tab;
    }

    /** A downward drag on the list at its top, as a pull to refresh. */
    protected static void pull(View list) {
        ViewGroup layout = (ViewGroup) list.getParent();
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 20, e[1], 0));
        }
    }

    /** Headers and event names in the order the events list shows them. */
    protected static List<String> shown(EventsActivity events) {
        ExpandableListAdapter adapter = ((ExpandableListView) events.findViewById(R.id.event_list_view)).getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            shown.add(((FlattenedPerformanceList) adapter.getGroup(g)).label);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                FlattenedPerformance p = (FlattenedPerformance) adapter.getChild(g, c);
                shown.add(p.event_name + " " + p.start_utc.substring(0, 10));
            }
        }
        return shown;
    }

    protected void click(AbsListView list, int position) {
        waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        waitFor(() -> true);
    }

    protected static View row(AbsListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
