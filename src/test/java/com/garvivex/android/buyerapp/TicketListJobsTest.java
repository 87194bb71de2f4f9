/*
 * Robolectric tests for the buyer's ticket list. Each test opens TicketListActivity through
 * openTickets, finds rows by their text with row and checks labels with text. Between them they
 * cover status labels, the list stored in DatabaseHelper, removal of image files that match no
 * ticket, reuse of row views, the empty view, offline loads with pull to refresh, and the map and
 * calendar intents. api.failNext is called before a load to make that path answer with the given
 * status. position turns a confirmation code into group and child indexes, so a test can call the
 * adapter directly.
 */
package com.garvivex.android.buyerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;

import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.SplashScreen;
import com.garvivex.android.common.services.DatabaseHelper;
import com.garvivex.android.common.util.ImageHandler;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;

/** The buyer's ticket list. */
public class TicketListJobsTest extends BuyerTestCase {

    @Test
    public void listGroupsTicketsUnderPerformancesStoresThemAndCleansOldImages() throws Exception {
        // kept has the image name of a listed ticket and stale has a name that matches no ticket,
        // so loading the list should delete only stale.
        File stale = new File(app.getFilesDir(), "gone-ticket.jpg"), kept = new File(app.getFilesDir(), "b-202.jpg");
        // createNewFile returns false if the file already exists, so this asserts that both files
        // were made by this test.
        assertTrue(stale.createNewFile() && kept.createNewFile());
        TicketListActivity list = openTickets("buyer@example.com");

        View group = row(list, "Summer Jazz Festival");
        assertEquals("Big Jazz Club", text(group, R.id.event_venue_name_label));
        View sent = row(list, "BY1021");
        assertEquals("SENT TO", text(sent, R.id.ticket_status_label));
        assertEquals("Pat Friend, pat@example.com", text(sent, R.id.ticket_status_detail_label));
        assertEquals("REFUNDED", text(row(list, "BY1041"), R.id.ticket_status_label));
        assertFalse(row(list, "BY1041").isEnabled());
        assertEquals("SELFIE STARTS", text(row(list, "BY3011"), R.id.ticket_status_label));
        assertEquals("TICKET NOT REQUIRED", text(row(list, "BY4011"), R.id.ticket_status_label));
        assertEquals("READY FOR SELFIE", text(row(list, "BY2011"), R.id.ticket_status_label));
        // The store holds four entries after the load, the same count the offline test waits for
        // in performance_list.
        assertEquals(4, DatabaseHelper.getInstance(app).getUserTicketList().size());
        // The old image is removed after the list appears, not before, so the test polls for it.
        waitFor(() -> !stale.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void aRecycledRowShowsItsOwnTicketNotTheSelfieLoadedForTheOneBefore() {
        // Writing a thumbnail under b-202's name before the list opens gives the selfie row an
        // image to load.
        assertTrue(ImageHandler.writeToImage(app, "b-202.jpg", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), true));
        TicketListActivity list = openTickets("buyer@example.com");
        // position returns {group, child}, and getChildView takes these indexes.
        int[] selfie = position(list, "BY2021"), ready = position(list, "BY2011");
        // The selfie row's thumbnail is still loading when the row is bound to another ticket.
        View recycled = list.listAdapter.getChildView(selfie[0], selfie[1], false, null, list.expListView);
        // Passing the selfie row's view as convertView binds the ready ticket into it, the way a
        // scrolling list reuses rows.
        list.listAdapter.getChildView(ready[0], ready[1], false, recycled, list.expListView);
        // A fresh row for the selfie ticket starts a second load. Because thumbnails load in turn,
        // its drawable showing up means the load started for the reused view has finished as well.
        ImageView loaded = list.listAdapter.getChildView(selfie[0], selfie[1], false, null, list.expListView).findViewById(R.id.ticket_status_icon);
        waitFor(() -> loaded.getDrawable() != null); // thumbnails load one after another

        ImageView icon = recycled.findViewById(R.id.ticket_status_icon);
        // Once that load has finished, the reused view must still show the ready ticket's icon and
        // a hidden spinner, not the selfie thumbnail.
        assertEquals(R.drawable.ready_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.ticket_status_spinner).getVisibility());
    }

    @Test
    public void emptyListShowsTheEmptyViewWithTheEmail() {
        TicketListActivity list = openTickets("gifter@example.com");
        assertEquals(View.VISIBLE, list.empty_view.getVisibility());
        assertEquals("gifter@example.com", text(list.empty_view, R.id.user_email));
        assertTrue(text(list.empty_view, R.id.detail_text_block).contains("for gifter@example.com."));
    }

    @Test
    public void offlineShowsTheStoredListAndPullToRefreshReloads() throws Exception {
        // The first load fails with 503 and nothing is stored yet, so the full-screen
        // no-connection view shows.
        api.failNext("tickets/mobile-buyer", 503);
        TicketListActivity list = openTickets("buyer@example.com");
        assertEquals(View.VISIBLE, list.findViewById(R.id.ticket_list_empty_no_connection).getVisibility());

        // This pull succeeds and fills all four performances, which hides the full-screen view.
        pull(list);
        waitFor(() -> list.performance_list.size() == 4);
        assertEquals(View.GONE, list.findViewById(R.id.ticket_list_empty_no_connection).getVisibility());

        // This failure comes after a good load, so the stored rows stay and only a header inside
        // the list appears, carrying the last update time.
        api.failNext("tickets/mobile-buyer", 503);
        pull(list);
        waitFor(() -> list.expListView.findViewById(R.id.ticket_list_no_connection_content).getVisibility() == View.VISIBLE);
        assertTrue(text(list.expListView, R.id.last_updated_datetime).startsWith("Last updated "));
        assertEquals("SENT TO", text(row(list, "BY1021"), R.id.ticket_status_label));
        // Started again with no connection at all: the saved user and the stored list.
        restartApp();
        // ServerSocket(0) binds a free port, and the socket closes when the try ends. Pointing
        // local_api_base at that port therefore makes every request fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            preferences().edit().putString("local_api_base", "localhost:" + closed.getLocalPort()).commit();
        }
        // With the user saved from before, the splash screen moves on to the ticket list, which
        // shows the stored rows under the no-connection header.
        start(SplashScreen.class, new Intent(app, SplashScreen.class));
        TicketListActivity offline = next(TicketListActivity.class);
        waitFor(() -> offline.expListView.findViewById(R.id.ticket_list_no_connection_content).getVisibility() == View.VISIBLE);
        assertEquals("SENT TO", text(row(offline, "BY1021"), R.id.ticket_status_label));
        // Opened again, it reuses that list and keeps the header.
        TicketListActivity reopened = start(TicketListActivity.class, new Intent(app, TicketListActivity.class));
        assertEquals(View.VISIBLE, reopened.expListView.findViewById(R.id.ticket_list_no_connection_content).getVisibility());
    }

    @Test
    public void venueAndDatesOpenTheMapAndTheCalendar() {
        TicketListActivity list = openTickets("buyer@example.com");
        // withText finds the view showing the venue address inside the group row.
        withText(row(list, "Summer Jazz Festival"), "1 Main St, New York, NY").performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address is form-encoded into the geo query: spaces become + and the comma becomes
        // %2C.
        assertEquals("geo:0,0?q=1+Main+St%2C+New+York%2C+NY", map.getDataString());

        row(list, "Summer Jazz Festival").findViewById(R.id.section_single_day_datetime).performClick();
        Intent calendar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // The begin time must match these exact milliseconds.
        assertEquals(4086630000000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Summer Jazz Festival", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("America/New_York", calendar.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE));

        // On a device with no calendar app the tap does nothing.
        shadowOf(app).checkActivities(true);
        row(list, "Summer Jazz Festival").findViewById(R.id.section_single_day_datetime).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Group and child position of the ticket with this confirmation code. */
    private static int[] position(TicketListActivity list, String code) {
        // Groups and children are scanned in order and the first match wins. If no child matches,
        // the test fails with the missing code.
        for (int g = 0; g < list.listAdapter.getGroupCount(); g++) {
            for (int c = 0; c < list.listAdapter.getChildrenCount(g); c++) {
                if (code.equals(list.listAdapter.getChild(g, c).confirmation_code)) return new int[]{g, c};
            }
        }
        throw new AssertionError("no ticket " + code);
    }
}
