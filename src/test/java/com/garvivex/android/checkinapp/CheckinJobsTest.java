/*
 * Robolectric tests for the check-in app, which walk from signedIn through OrganizationsActivity
 * and EventsActivity to CheckinTabsActivity with its scan, history and search tabs. The AppState
 * singleton carries the chosen organization and performances from one screen to the next.
 * api.failNext forces an error on the named path. find submits a search the way the keyboard's
 * search key does, checked reads a row's checkbox, and lastBroadcasts returns the actions of the
 * newest broadcasts.
 */
package com.garvivex.android.checkinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvivex.android.checkinapp.activity.CaptureActivity;
import com.garvivex.android.checkinapp.activity.CaptureResultsActivity;
import com.garvivex.android.checkinapp.activity.CheckinTabsActivity;
import com.garvivex.android.checkinapp.activity.EventsActivity;
import com.garvivex.android.checkinapp.activity.HistoryActivity;
import com.garvivex.android.checkinapp.activity.OrganizationsActivity;
import com.garvivex.android.checkinapp.activity.SearchActivity;
import com.garvivex.android.common.services.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** Organizations, events, the check-in tabs and manual search from their start, through the API stand-in. */
public class CheckinJobsTest extends CheckinTestCase {

    @Test
    public void organizationsLoadFilterRefreshAndOpenTheEventsOfOne() {
        OrganizationsActivity organizations = signedIn("staff@example.com");
        ListView list = organizations.findViewById(R.id.organization_list_view);
        // Organizations load in the background, so the test waits for the rows to appear.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Big Jazz Club", text(row(list, 0), R.id.toptext));
        assertEquals("cityarts.garvivex.com", text(row(list, 1), R.id.bottomtext));

        TextView search = organizations.findViewById(R.id.organization_search);
        // Upper-case "ARTS" still matches, so the filter ignores case.
        search.setText("ARTS");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("City Arts Center", text(row(list, 0), R.id.toptext));
        // Clearing the filter makes the refresh below show both organizations.
        search.setText("");

        // The refresh fails with 500 and the error view shows "Load Failure". A second pull then
        // succeeds, hides the error and brings the list back.
        api.failNext("organizations", 500);
        pull(list);
        View error = organizations.findViewById(R.id.error_view);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Load Failure", text(organizations, R.id.error_title));
        pull(list);
        waitFor(() -> error.getVisibility() != View.VISIBLE && list.getCount() == 2);

        // Tapping the second row saves it as the selected organization in AppState, and the events
        // screen then loads only its performances.
        click(list, 1);
        EventsActivity events = next(EventsActivity.class);
        assertEquals("cityarts", AppState.getInstance().getSelectedOrganization().slug);
        waitFor(() -> shown(events).equals(List.of("Upcoming Events", "Gallery Opening 2099-05-10")));
    }

    @Test
    public void eventsSplitFilterToggleAndCheckIn() {
        EventsActivity events = events();
        // Headers split the events into upcoming and past. Upcoming ones come soonest first and
        // past ones latest first.
        assertEquals(List.of("Upcoming Events", "Summer Jazz Festival 2099-07-01", "Summer Jazz Festival 2099-07-02",
                "Past Events", "Winter Blues Night 2021-01-16", "Summer Jazz Festival 2020-07-01"), shown(events));
        TextView search = events.findViewById(R.id.event_search_view);
        // Only past events match, so the upcoming header is dropped along with its rows.
        search.setText("winter-");
        assertEquals(List.of("Past Events", "Winter Blues Night 2021-01-16"), shown(events));
        // Unfocused, the field shows the search icon, and a tap on it leaves the text.
        events.findViewById(R.id.events_checkin_btn).requestFocus();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and up pair 2 px in from the right edge, at half height, lands on the icon.
            // The text must survive the tap.
            search.dispatchTouchEvent(MotionEvent.obtain(t, t, action, search.getWidth() - 2, search.getHeight() / 2f, 0));
        }
        assertEquals("winter-", search.getText().toString());
        search.setText("");

        // Check-in with nothing selected shows a toast and opens nothing.
        events.findViewById(R.id.events_checkin_btn).performClick();
        assertEquals("Please select at least one event", ShadowToast.getTextOfLatestToast());

        ExpandableListView list = events.findViewById(R.id.event_list_view);
        // Position 0 is the header. Row 1 is selected once, and row 2 is clicked twice, which
        // selects it and clears it again.
        click(list, 1);
        click(list, 2);
        click(list, 2);
        assertTrue(((CompoundButton) row(list, 1).findViewById(R.id.selectedCheckBox)).isChecked());
        assertFalse(((CompoundButton) row(list, 2).findViewById(R.id.selectedCheckBox)).isChecked());
        events.findViewById(R.id.events_checkin_btn).performClick();
        // Only p-101 goes into AppState, and the tabs open on the scan tab.
        CheckinTabsActivity tabs = next(CheckinTabsActivity.class);
        assertEquals("scan", tabs.getIntent().getStringExtra("selected_tab"));
        assertEquals("p-101", AppState.getInstance().checkin_selected_performance_list.get(0).id);
        assertEquals(1, AppState.getInstance().checkin_selected_performance_list.size());
    }

    @Test
    public void checkInScreensOpenedWithoutTheirStateGoBackOrShowNotFound() {
        // With no organization in AppState, the events screen finishes during onCreate and sends
        // the user back to organizations.
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).create().get();
        assertTrue(events.isFinishing());
        next(OrganizationsActivity.class);
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).create().get();
        // waitFor with a condition that is always true lets the scan screen's pending work run
        // before isFinishing is checked.
        waitFor(() -> true);
        assertTrue(scan.isFinishing());
        next(OrganizationsActivity.class);

        // Results opened with no extras show the not-found text and an invalid status.
        CaptureResultsActivity result = start(CaptureResultsActivity.class, new Intent(app, CaptureResultsActivity.class));
        assertEquals("TICKET NOT FOUND", text(result, R.id.scan_results_details));
        assertEquals("Invalid Ticket", text(result, R.id.scan_results_ticket_status));
    }

    @Test
    public void tabsSwitchWithTheirTitlesAndBroadcasts() {
        CheckinTabsActivity tabs = tabs(1);
        CaptureActivity scan = tab(tabs, "scan", CaptureActivity.class).get();
        assertEquals("Check In", tabs.getTitle());
        tab(tabs, "history", HistoryActivity.class);
        assertEquals("Scan History", tabs.getTitle());
        // Going from scan to history pauses the scan and then refreshes history, in that order,
        // and the camera is released afterwards.
        assertEquals(List.of("com.garvivex.android.checkinapp.PAUSE_SCAN", "com.garvivex.android.checkinapp.REFRESH_HISTORY"), lastBroadcasts(2));
        waitFor(() -> scan.getCameraManager() == null);
        tab(tabs, "search", SearchActivity.class);
        assertEquals("Manual Check In", tabs.getTitle());
        // Going from history to search sends only a pause.
        assertEquals(List.of("com.garvivex.android.checkinapp.PAUSE_SCAN"), lastBroadcasts(1));
        tabs.<TabHost>findViewById(R.id.checkin_tab_host).setCurrentTabByTag("scan");
        assertEquals("Check In", tabs.getTitle());
        // Returning to scan sends a resume and the camera manager comes back.
        assertEquals(List.of("com.garvivex.android.checkinapp.RESUME_SCAN"), lastBroadcasts(1));
        waitFor(() -> scan.getCameraManager() != null);
    }

    @Test
    public void manualSearchRedeemsUnredeemsAndShowsEmptyAndErrorResults() {
        SearchActivity search = tab(tabs(1), "search", SearchActivity.class).get();
        ListView list = search.findViewById(R.id.ticket_search_list_view);
        find(search, "ck100");
        // "ck100" matches four tickets in this data.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("Alice Adams", text(row(list, 0), R.id.toptext));
        assertFalse(checked(list, 0));

        // Tapping an unredeemed ticket redeems it at once, and the server records the signed-in
        // user's id as redeemed_by_id.
        click(list, 0);
        waitFor(() -> checked(list, 0));
        assertTrue(api.ticket("c-1001").get("redeemed").getAsBoolean());
        assertEquals("u-solo", api.ticket("c-1001").get("redeemed_by_id").getAsString());

        // Tapping a redeemed ticket asks for confirmation before it unredeems.
        click(list, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to unredeem this ticket?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !checked(list, 1));
        assertFalse(api.ticket("c-1002").get("redeemed").getAsBoolean());

        // A query with no match shows the empty view.
        find(search, "nobody");
        waitFor(() -> search.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        api.failNext("checkin/search", 500);
        find(search, "ck");
        // When the search fails, the error view shows the message for that failure.
        waitFor(() -> search.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals("The stand-in was told to fail this request.", text(search, R.id.error_view));
    }

    private void find(SearchActivity search, String query) {
        TextView field = search.findViewById(R.id.ticket_search_view);
        field.setText(query);
        // IME_ACTION_SEARCH submits the query, as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static boolean checked(ListView list, int position) {
        return ((CompoundButton) row(list, position).findViewById(R.id.selectedCheckBox)).isChecked();
    }

    private List<String> lastBroadcasts(int count) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the last count broadcasts in the order they were sent. subList throws if fewer
        // were sent.
        return sent.subList(sent.size() - count, sent.size()).stream().map(Intent::getAction).collect(Collectors.toList());
    }
}
