/*
 * Robolectric tests for the rules behind the check-in screens. The tests put hand-built
 * organizations and FlattenedPerformance objects into AppState and read the result back from the
 * screens' lists. They build Ticket objects from JSON and render them with
 * SearchTicketListAdapter. The cases cover how organizations are sorted and filtered, how
 * performances split into upcoming and past by their end time, and which name and seat text a
 * ticket row shows.
 */
package com.garvivex.android.checkinapp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvivex.android.checkinapp.activity.EventsActivity;
import com.garvivex.android.checkinapp.activity.OrganizationsActivity;
import com.garvivex.android.checkinapp.adapter.SearchTicketListAdapter;
import com.garvivex.android.checkinapp.model.FlattenedPerformance;
import com.garvivex.android.checkinapp.model.Organization;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.services.AppState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The rules the check-in jobs rest on: organization filter and sort, upcoming/past events, ticket rows. */
public class CheckinRulesTest extends CheckinTestCase {

    @Test
    public void organizationsAreSortedByNameIgnoringCaseAndFilteredByNameOrSlug() {
        OrganizationsActivity organizations = signedIn("staff@example.com");
        ListView list = organizations.findViewById(R.id.organization_list_view);
        waitFor(() -> list.getChildCount() == 2);
        // The loaded list is replaced, and updateOrganizations shows the new contents of AppState.
        AppState.getInstance().setOrganizationList(new ArrayList<>(Arrays.asList(
                org("delta", "bigjazz"), org("City Jazz", "cj"), org("beta", "b"), org("Alpha Hall", "ah"))));
        organizations.updateOrganizations();
        // Case is ignored when sorting, so lower-case "beta" comes before "City Jazz".
        assertEquals(List.of("Alpha Hall", "beta", "City Jazz", "delta"), names(list));

        TextView search = organizations.findViewById(R.id.organization_search);
        // "City Jazz" matches by name and "delta" matches through its slug "bigjazz".
        search.setText("JAZZ");
        assertEquals(List.of("City Jazz", "delta"), names(list));
        search.setText("zzz");
        assertEquals(List.of(), names(list));
        // With no match, the empty view shows.
        assertEquals(View.VISIBLE, organizations.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void performancesSplitOnTheirEndIntoUpcomingSoonestFirstAndPastLatestFirst() {
        EventsActivity events = events();
        // Times are set relative to now, so the split does not depend on the clock.
        long hour = 3600_000L, now = System.currentTimeMillis();
        // "Running" started an hour ago but ends in an hour. It counts as upcoming because the
        // split uses the end time.
        AppState.getInstance().checkin_performance_list = new ArrayList<>(Arrays.asList(
                performance("Later", "later", now + 48 * hour, now + 50 * hour),
                performance("Old", "old", now - 900 * 24 * hour, now - 899 * 24 * hour),
                performance("Running", "run", now - hour, now + hour),
                performance("Recent", "recent", now - 26 * hour, now - 24 * hour),
                performance("Soon", "soon", now + 24 * hour, now + 26 * hour)));
        events.getPerformanceLists(null);
        // Upcoming events sort by start: Running (-1 h), Soon (+24 h), Later (+48 h). Past events
        // sort by end, latest first: Recent (-24 h), then Old.
        assertEquals(List.of("Upcoming Events", "Running", "Soon", "Later", "Past Events", "Recent", "Old"), names(events));
        // The filter ignores case, and a section left with no events loses its header.
        events.getPerformanceLists("SOON");
        assertEquals(List.of("Upcoming Events", "Soon"), names(events));
        events.getPerformanceLists("recent");
        assertEquals(List.of("Past Events", "Recent"), names(events));
    }

    @Test
    public void ticketRowsShowTheBestNameAndTheSeatOrConfirmationCode() {
        // Each case holds the ticket's fields joined by | as key=value pairs, the expected top
        // line and the expected bottom line.
        String[][] cases = {
                // fields of the ticket; top line; bottom line
                {"ticket_holder_first_name=Alice|ticket_holder_last_name=Adams|attendee_first_name=Al|order_buyer_first_name=Bo", "Alice Adams", "CK1"},
                {"attendee_first_name=Dora|attendee_last_name=Dean|order_buyer_first_name=Ed", "Dora Dean", "CK1"},
                {"order_buyer_first_name=Ed|order_buyer_last_name=Dean", "Ed Dean", "CK1"},
                {"is_valid=false", "General Admission", "CK1 (Refunded)"},
                {"section_name=A|row_name=B|seat_name=9", "General Admission", "CK1\nSec A, Row B, Seat 9"},
                {"section_name=7|row_name=C|seat_name=2|section_type_short=box", "General Admission", "CK1\nBox 7, Row C, Seat 2"},
                {"section_name=5|row_name=1|seat_name=3|section_type=Table|section_type_short=table|choose_your_own_seats=true",
                        "General Admission", "CK1\nTable 5, Seat 3"},
                {"section_name=5|row_name=1|seat_name=3|section_type=table|section_type_short=table|choose_your_own_seats=false",
                        "General Admission", "CK1\nTable 5"},
                {"section_name=A|row_name=|seat_name=9", "General Admission", "CK1"},
        };
        for (String[] c : cases) {
            // Each case starts from a valid ticket with a name and code, and the name and seat
            // fields are all blanked, so a case sets only the fields it lists.
            JsonObject json = new Gson().fromJson("{\"name\":\"General Admission\",\"confirmation_code\":\"CK1\",\"is_valid\":true}", JsonObject.class);
            for (String key : new String[]{"ticket_holder_first_name", "ticket_holder_last_name", "attendee_first_name",
                    "attendee_last_name", "order_buyer_first_name", "order_buyer_last_name", "section_name", "row_name", "seat_name"}) {
                json.addProperty(key, "");
            }
            for (String field : c[0].split("\\|")) {
                // A limit of -1 keeps an empty value, so "row_name=" sets an empty string. That is
                // why the last case shows only the code.
                json.addProperty(field.split("=")[0], field.split("=", -1)[1]);
            }
            // is_valid is set again as a boolean, because the loop above would store the text
            // "false".
            json.addProperty("is_valid", !c[0].contains("is_valid=false"));
            Ticket ticket = new Gson().fromJson(json, Ticket.class);
            View row = new SearchTicketListAdapter(app, R.layout.checkinapp_generic_list_item, List.of(ticket)).getView(0, null, null);
            // The case's field string is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], text(row, R.id.toptext));
            assertEquals(c[0], c[2], text(row, R.id.bottomtext));
        }
    }

    private static Organization org(String name, String slug) {
        Organization organization = new Organization();
        organization.name = name;
        organization.slug = slug;
        return organization;
    }

    private static FlattenedPerformance performance(String name, String slug, long start, long end) {
        // Start and end are formatted as UTC text, the form start_utc and end_utc hold.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        FlattenedPerformance performance = new FlattenedPerformance();
        performance.id = slug;
        performance.event_name = name;
        performance.event_slug = slug;
        performance.start_utc = utc.format(new Date(start));
        performance.end_utc = utc.format(new Date(end));
        performance.timezone = "America/New_York";
        return performance;
    }

    private List<String> names(ListView list) {
        // waitFor with a condition that is always true lets the filter's update run before the
        // rows are read.
        waitFor(() -> true);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((Organization) list.getItemAtPosition(i)).name);
        return names;
    }

    private static List<String> names(EventsActivity events) {
        List<String> names = new ArrayList<>();
        // The trailing " yyyy-MM-dd" date that shown adds is stripped, leaving the event name.
        for (String shown : shown(events)) names.add(shown.replaceAll(" \\d{4}-\\d\\d-\\d\\d$", ""));
        return names;
    }
}
