/*
 * Robolectric tests for sending tickets. transferPage goes from the list row to the detail page
 * and then to TicketTransferActivity. send fills the three fields and taps send, and dialogMessage
 * reads the latest alert. Ticket state is checked on the JSON that api.ticket returns for a ticket
 * id, so each step shows what the server recorded.
 */
package com.garvivex.android.buyerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.buyerapp.activity.TicketTransferActivity;
import com.garvivex.android.checkinapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sending a ticket to someone else, taking it back, resending the email. */
public class TransferJobsTest extends BuyerTestCase {

    @Test
    public void sendChecksEachFieldThenSendsTheTicket() {
        TicketTransferActivity transfer = transferPage(openTickets("buyer@example.com"), "Sec A, Row C, Seat 12");
        // Each case holds first name, last name, email and the expected message. Each case has one
        // bad field, so the message must name that field.
        String[][] cases = {{"", "Friend", "x@example.com", "Please enter a first name."},
                {"Ann", "", "x@example.com", "Please enter a last name."},
                {"Ann", "Friend", "", "Please enter an email address."},
                {"Ann", "Friend", "ann at example", "Please enter a valid email address."}};
        for (String[] c : cases) {
            send(transfer, c[0], c[1], c[2]);
            assertEquals(c[3], dialogMessage());
            // The dialog is closed before the next case fills the form again.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // None of the rejected attempts changed the ticket on the server.
        assertEquals("not_selfie", api.ticket("b-101").get("state").getAsString());

        send(transfer, "Ann", "Friend", "ann@example.com");
        // A good send opens a new detail screen showing the recipient.
        TicketDetailActivity detail = next(TicketDetailActivity.class);
        assertEquals("transferred_not_redeemed", api.ticket("b-101").get("state").getAsString());
        assertEquals("ann@example.com", api.ticket("b-101").get("ticket_holder_email").getAsString());
        assertEquals("Ann Friend", text(page(detail, "Sec A, Row C, Seat 12"), R.id.transferee_name));
    }

    @Test
    public void aTicketBoughtBySomeoneElseIsSentOnlyAfterTheWarning() {
        TicketTransferActivity transfer = transferPage(openTickets("buyer@example.com"), "BY1051");
        // For this ticket, send shows a warning first and nothing reaches the server until the
        // warning is confirmed.
        send(transfer, "Ann", "Friend", "ann@example.com");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Once you send this ticket to someone else, you can't get it back.", dialogMessage());
        assertEquals("not_selfie", api.ticket("b-105").get("state").getAsString());

        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TicketDetailActivity detail = next(TicketDetailActivity.class);
        // Once confirmed, the ticket leaves the buyer and its page shows only the way back to the
        // events list.
        assertEquals("not_your_ticket", api.ticket("b-105").get("state").getAsString());
        assertEquals(View.VISIBLE, page(detail, "BY1051").findViewById(R.id.back_to_events_btn).getVisibility());
    }

    @Test
    public void aSentTicketIsResentThenTakenBack() {
        TicketListActivity list = openTickets("buyer@example.com");
        row(list, "BY1021").performClick();
        TicketDetailActivity detail = next(TicketDetailActivity.class);
        // Resending the email opens a new detail screen, and the ticket stays with the same
        // recipient.
        page(detail, "BY1021").findViewById(R.id.transfer_resend_link).performClick();
        detail = next(TicketDetailActivity.class);
        assertEquals("Pat Friend", text(page(detail, "BY1021"), R.id.transferee_name));
        assertEquals("transferred_not_redeemed", api.ticket("b-102").get("state").getAsString());

        // Taking the ticket back resets its state and holder email to the buyer, and the QR code
        // shows again.
        page(detail, "BY1021").findViewById(R.id.take_back_button).performClick();
        detail = next(TicketDetailActivity.class);
        assertEquals("not_selfie", api.ticket("b-102").get("state").getAsString());
        assertEquals("buyer@example.com", api.ticket("b-102").get("ticket_holder_email").getAsString());
        assertEquals(View.VISIBLE, page(detail, "BY1021").findViewById(R.id.qr_code).getVisibility());
    }

    private TicketTransferActivity transferPage(TicketListActivity list, String rowText) {
        row(list, rowText).performClick();
        TicketDetailActivity detail = next(TicketDetailActivity.class);
        // The transfer button is taken from the page of the row's ticket, which is not always the
        // first page.
        page(detail, rowText).findViewById(R.id.transfer_button).performClick();
        return next(TicketTransferActivity.class);
    }

    private static void send(TicketTransferActivity transfer, String first, String last, String email) {
        ((TextView) transfer.findViewById(R.id.first_name_field)).setText(first);
        ((TextView) transfer.findViewById(R.id.last_name_field)).setText(last);
        ((TextView) transfer.findViewById(R.id.email_address_field)).setText(email);
        // Clicking send runs the same checks the screen runs on a user's tap.
        transfer.findViewById(R.id.send_btn).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown. Otherwise it reads the text of the dialog's
        // standard message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
