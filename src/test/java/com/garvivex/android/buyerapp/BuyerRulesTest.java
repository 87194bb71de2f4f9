/*
 * Unit tests, run under Robolectric for the Android classes, that pin the buyer model's rules
 * directly, without screens or the network. Each test builds plain Performance and Ticket objects
 * through the two helpers at the end. Those helpers fill every name and seat field with empty
 * strings, so only the fields a test sets matter. The date test changes the JVM default time zone,
 * and the @After method puts back the zone captured when the test instance was made. The
 * selfie-state and image tests write through ImageHandler into app storage.
 */
package com.garvivex.android.buyerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.buyerapp.services.QREncoder;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.services.Constants.TicketState;
import com.garvivex.android.common.util.DateFormatter;
import com.garvivex.android.common.util.ImageHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/** The rules the buyer jobs rest on: ticket states, dates, names and seats, QR codes, stored images. */
@RunWith(RobolectricTestRunner.class)
public class BuyerRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction, before any test body runs, so restoreZone can undo the
     * TimeZone.setDefault calls.
     */
    private final TimeZone device_zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(device_zone);
    }

    @Test
    public void ticketStateFollowsTheStateStringAndTheSelfieTime() {
        // The two Performances differ only in selfie start time, past or far future, which matters
        // for the selfie_not_redeemed cases below.
        Performance open = performance("2020-01-01 00:00:00"), later = performance("2099-01-01 00:00:00");
        assertEquals(TicketState.TicketState_Not_Your_Ticket, open.getTicketState(app, ticket("t", "not_your_ticket")));
        assertEquals(TicketState.TicketState_Refunded, open.getTicketState(app, ticket("t", "refunded")));
        assertEquals(TicketState.TicketState_Transferred_Redeemed, open.getTicketState(app, ticket("t", "transferred_redeemed")));
        assertEquals(TicketState.TicketState_Transferred_Not_Redeemed, open.getTicketState(app, ticket("t", "transferred_not_redeemed")));
        assertEquals(TicketState.TicketState_Performance_Not_Ticketed, open.getTicketState(app, ticket("t", "not_ticketed")));
        assertEquals(TicketState.TicketState_Performance_Not_Selfie, open.getTicketState(app, ticket("t", "not_selfie")));
        assertEquals(TicketState.TicketState_Selfieable, open.getTicketState(app, ticket("t", "selfie_not_redeemed")));
        // A selfie start still ahead makes a selfie-ready ticket restricted, and the next line
        // shows that an empty selfie start does the same.
        assertEquals(TicketState.TicketState_Selfie_Restricted, later.getTicketState(app, ticket("t", "selfie_not_redeemed")));
        assertEquals(TicketState.TicketState_Selfie_Restricted, performance("").getTicketState(app, ticket("t", "selfie_not_redeemed")));
        assertEquals(TicketState.TicketState_Redeemed_With_Selfie_Pending, open.getTicketState(app, ticket("t", "selfie_redeemed")));
        // Writing t.jpg, named after ticket id "t", through ImageHandler turns the same
        // selfie_redeemed ticket from pending into redeemed with selfie.
        assertTrue(ImageHandler.writeToImage(app, "t.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), true));
        assertEquals(TicketState.TicketState_Redeemed_With_Selfie, open.getTicketState(app, ticket("t", "selfie_redeemed")));
    }

    @Test
    public void multiDayComparesLocalDates() {
        // Neither has a selfie time. Only the UTC start and end are set, and the zone is New York
        // from the helper.
        Performance evening = performance(""), overnight = performance("");
        evening.start_utc = "2099-07-01 23:00:00"; // 7 PM to 11 PM in New York, two UTC dates
        evening.end_utc = "2099-07-02 03:00:00";
        overnight.start_utc = "2099-07-01 20:00:00"; // 4 PM to 1 AM
        overnight.end_utc = "2099-07-02 05:00:00";
        // 23:00 to 03:00 UTC is 19:00 to 23:00 EDT (UTC-4 in July), one local day although the UTC
        // dates differ. 20:00 to 05:00 UTC is 16:00 to 01:00 local, which crosses midnight.
        assertFalse(evening.isMultiDay());
        assertTrue(overnight.isMultiDay());
    }

    @Test
    public void datesDropMinutesOnTheHourAndNameAForeignZone() {
        // The device zone is UTC here. It later becomes Asia/Kolkata to show that the zone passed
        // in, not the device's, decides the output.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // On the hour the minutes are dropped: 15:00 gives 3 PM, while 15:30 keeps its minutes.
        assertEquals("3 PM", DateFormatter.formatJustTime("2024-01-01 15:00:00", "UTC"));
        assertEquals("3:30 PM", DateFormatter.formatJustTime("2024-01-01 15:30:00", "UTC"));
        // A zone other than the device's adds its short name: 15:00 UTC is 10 AM EST (UTC-5 in
        // January) and 8:30 PM IST (UTC+5:30).
        assertEquals("10 AM EST", DateFormatter.formatJustTime("2024-01-01 15:00:00", "America/New_York"));
        assertEquals("8:30 PM IST", DateFormatter.formatJustTime("2024-01-01 15:00:00", "Asia/Kolkata"));
        // On 3 March 2024 New York is still on EST, so 15:00 UTC is 10 AM.
        assertEquals("3/3/2024 10 AM EST", DateFormatter.formatTimestamp("2024-03-03 15:00:00", "America/New_York"));
        // In July New York is on EDT, so 23:00 UTC is 7 PM the same day.
        assertEquals("Jul 1, 2099, 7 PM EDT", DateFormatter.formatFullDate("2099-07-01 23:00:00", "America/New_York"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // With the device in Kolkata the New York time is unchanged, so the input string is read
        // as UTC whatever the device zone.
        assertEquals("10 AM EST", DateFormatter.formatJustTime("2024-01-01 15:00:00", "America/New_York"));
        // The request's Date header keeps its minutes on the hour; a date that does not parse shows as nothing.
        assertEquals("Mon, 01 Jan 2024 15:00:00 GMT", DateFormatter.formatHttpDateFromDate(DateFormatter.fromJSONDateString("2024-01-01 15:00:00"), "GMT"));
        // The T and Z form is not the space-separated pattern the other calls use, so this is the
        // case that does not parse.
        assertEquals("", DateFormatter.formatTimestamp("2024-01-01T15:00:00Z", "UTC"));
    }

    @Test
    public void namesPreferTheHolderThenTheAttendeeThenTheBuyer() {
        Ticket t = ticket("t", "not_selfie");
        t.order_buyer_first_name = "Bea";
        // Only the buyer's first name is set, so the result is that name, a space and the empty
        // last name.
        assertEquals("Bea ", t.getTicketHolderFullName());
        t.attendee_last_name = "Dean";
        // A non-empty attendee last name alone overrides the buyer, which gives a leading space.
        assertEquals(" Dean", t.getTicketHolderFullName());
        t.ticket_holder_first_name = "Pat";
        t.ticket_holder_last_name = "Friend";
        assertEquals("Pat Friend", t.getTicketHolderFullName());
        t.ticket_holder_email = null;
        // A null email is left out, the same as an empty one.
        assertEquals("Pat Friend", t.formattedAttendeeFullInfo());
        t.ticket_holder_email = "pat@example.com";
        assertEquals("Pat Friend, pat@example.com", t.formattedAttendeeFullInfo());
        t.ticket_holder_first_name = t.ticket_holder_last_name = "";
        // With the holder names empty, the attendee name is not used here; the email alone
        // remains, with no comma.
        assertEquals("pat@example.com", t.formattedAttendeeFullInfo());
    }

    @Test
    public void seatsNameSectionRowAndSeatExceptForTablesWithoutChosenSeats() {
        Ticket t = ticket("t", "not_selfie");
        t.section_name = "298";
        t.row_name = "B";
        // A section and row without a seat name do not count as seating info.
        assertFalse(t.hasSeatingInfo());
        t.seat_name = "9";
        assertTrue(t.hasSeatingInfo());
        assertEquals("Sec 298, Row B, Seat 9", t.formattedSeatInfo());
        t.section_type_short = "balcony";
        // section_type_short, capitalised, replaces the "Sec" label.
        assertEquals("Balcony 298, Row B, Seat 9", t.formattedSeatInfo());
        t.section_type = "Table";
        t.section_type_short = "table";
        // With type Table the row is left out, as the output shows.
        assertEquals("Table 298, Seat 9", t.formattedSeatInfo());
        t.choose_your_own_seats = "false";
        // When seats are not chosen (the string "false"), a table shows only its label and
        // section.
        assertEquals("Table 298", t.formattedSeatInfo());
    }

    @Test
    public void qrCodesAreSquareBlackOnWhiteAtTheAskedSize() throws Exception {
        // A null payload gives null instead of a bitmap.
        assertNull(QREncoder.encodeAsBitmap(null, 200));
        Bitmap qr = QREncoder.encodeAsBitmap("https://tkt.example/t/BY1011", 200);
        assertEquals(200, qr.getWidth());
        assertEquals(200, qr.getHeight());
        Set<Integer> colours = new HashSet<>();
        // All 40,000 pixels are checked, so any grey or blended pixel would fail the test.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) colours.add(qr.getPixel(x, y));
        assertEquals(Set.of(0xFF000000, 0xFFFFFFFF), colours);
        assertEquals(0xFFFFFFFF, qr.getPixel(0, 0)); // the quiet zone
    }

    @Test
    public void storedImagesAreEncryptedReadBackAndDeletedWhenDamaged() throws Exception {
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // Written with the last flag true; the following checks show how that file is stored.
        assertTrue(ImageHandler.writeToImage(app, "s.jpg", picture, true));
        File file = ImageHandler.getFile(app, "s.jpg", true);
        byte[] stored = Files.readAllBytes(file.toPath());
        // Every JPEG begins with the bytes 0xFF 0xD8, and the stored file must not.
        assertFalse(stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8); // not a plain JPEG
        Bitmap read = ImageHandler.getImage(app, "s.jpg", true);
        // Reading back through ImageHandler returns the full 30 by 20 picture.
        assertEquals(30, read.getWidth());
        assertEquals(20, read.getHeight());

        try (RandomAccessFile damage = new RandomAccessFile(file, "rw")) {
            damage.seek(stored.length / 2);
            // Flipping the lowest bit of one middle byte is enough to make the read return null,
            // and the damaged file is then gone.
            damage.write(stored[stored.length / 2] ^ 1);
        }
        assertNull(ImageHandler.getImage(app, "s.jpg", true));
        assertFalse(file.exists());
    }

    /**
     * Only the zone and the selfie start are set; every other Performance field keeps its default.
     */
    private static Performance performance(String selfie_start_utc) {
        Performance p = new Performance();
        p.timezone = "America/New_York";
        p.selfie_start_utc = selfie_start_utc;
        return p;
    }

    private static Ticket ticket(String id, String state) {
        Ticket t = new Ticket();
        t.ticket_id = id;
        t.state = state;
        // Empty strings, not nulls, so the name and seat formatting sees a value in every field
        // unless a test changes it.
        t.attendee_first_name = t.attendee_last_name = t.order_buyer_first_name = t.order_buyer_last_name = "";
        t.ticket_holder_first_name = t.ticket_holder_last_name = t.ticket_holder_email = "";
        t.section_name = t.row_name = t.seat_name = "";
        return t;
    }
}
