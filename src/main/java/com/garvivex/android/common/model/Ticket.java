package com.garvivex.android.common.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.util.DateFormatter;
import com.garvivex.android.common.util.ImageHandler;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Class for instances of the ticket object for the API.
 */
public class Ticket implements Serializable {

    /**
     * Fixed so that serialized tickets stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    // Base ticket object
    public String attendee_first_name;
    public String attendee_last_name;
    public String event_name;
    public boolean is_valid;
    /**
     * Gson fills this from either "name" or "ticket_type_name" in the JSON.
     */
    @SerializedName(alternate = "ticket_type_name", value = "name")
    public String name;
    public String order_buyer_first_name;
    public String order_buyer_last_name;
    public String performance_end_utc;
    public String performance_start_utc;
    public boolean redeemed;
    public boolean transferred;
    public String redeemed_by_id;
    public String redeemed_by_first_name;
    public String redeemed_by_last_name;
    public String redeemed_utc;
    public String refunded_utc;
    public boolean refunded;
    public String buyer_id;
    public String row_name;
    public String row_sort_order;
    public String seat_name;
    public String seat_sort_order;
    public String section_name;
    public String section_type;
    public String section_type_short;
    public String ticket_holder_first_name;
    public String ticket_holder_last_name;
    public String ticket_holder_email;
    /**
     * Gson fills this from either "ticket_id" or "id"; it also names the selfie files below.
     */
    @SerializedName(alternate = "id", value = "ticket_id")
    public String ticket_id;
    public String confirmation_code;
    public String qr_code_value;
    public String transferred_utc;
    public String choose_your_own_seats;

    // Timezone this ticket's performance is located
    @SerializedName("venue_timezone")
    public String timezone;
    public String state; // Valid, redeemed, refunded, etc.

    // Current state of the ticket ====================================================
    private Constants.TicketState ticket_state;

    /**
     * ticket_state is computed lazily by getTicketState, while history_state is set from outside.
     */
    public Constants.TicketHistoryState history_state;

    /**
     * perf is used only on the first call, and its result is cached. After that the cached state
     * is returned even if the ticket changes, unless setTicketState replaces it.
     */
    public Constants.TicketState getTicketState(Context ctx, Performance perf ) {
        if(ticket_state == null)
            ticket_state = perf.getTicketState(ctx, this);
        return ticket_state;
    }

    public void setTicketState(Constants.TicketState ticket_state) {
        this.ticket_state = ticket_state;
    }

    /**
     * Requires all three names to be non-null, and is true only when none of them is empty.
     */
    public boolean hasSeatingInfo() {
        return !section_name.isEmpty() && !row_name.isEmpty() && !seat_name.isEmpty();
    }

    /**
     * Example: Section 298, Row B, Seat 9
     */
    public String formattedSeatInfo() {

        // A missing or empty short type falls back to "Sec", so charAt(0) always has a character.
        // For example, "row" becomes "Row".
        String section_label = (section_type_short==null || section_type_short.equals(""))? "Sec":section_type_short;
        // capitalize
        section_label = Character.toUpperCase(section_label.charAt(0)) + section_label.substring(1);

        // For a table, choose_your_own_seats present and not "true" shows only the section. A null
        // value falls through and shows the seat, e.g. "Table 5, Seat 3".
        if( section_type!=null && section_type.equalsIgnoreCase("table") ) {
            // Tables without chosen seats only show the section
            if( choose_your_own_seats!=null && !choose_your_own_seats.equalsIgnoreCase("true") ) {
                return section_label + " " + this.section_name;
            }
            return section_label + " " + this.section_name +
                   ", Seat " + this.seat_name;
        }

        // Default layout, e.g. "Sec 298, Row B, Seat 9".
        return section_label + " " + this.section_name +
                ", Row " + this.row_name +
                ", Seat " + this.seat_name;
    }

    /**
     * @return Time ticket was refunded in the local timezone
     */
    public String timestampRefundedLocal() {
        // A null or empty timestamp returns "" without calling the formatter. The same rule
        // applies to the other time getters below.
        return (refunded_utc == null || refunded_utc.isEmpty())? "":
                DateFormatter.formatTimestamp(this.refunded_utc, this.timezone);
    }

    /**
     * @return Time ticket was redeemed in the local timezone
     */
    public String timestampRedeemedLocal() {
        return (redeemed_utc == null || redeemed_utc.isEmpty())? "":
                DateFormatter.formatTimestamp(this.redeemed_utc, this.timezone);
    }

    /**
     * @return Time ticket was transferred in the local timezone
     */
    public String timestampTransferredLocal() {
        return (transferred_utc == null || transferred_utc.isEmpty())? "":
                DateFormatter.formatTimestamp(this.transferred_utc, this.timezone);
    }

    /**
     * @return Display-ready string of the start of the performance
     */
    public String formattedPerformanceStartLocal() {
        // Performance times use formatFullDate, while redeemed, refunded and transferred times use
        // formatTimestamp.
        return (performance_start_utc == null || performance_start_utc.isEmpty())? "":
                DateFormatter.formatFullDate(this.performance_start_utc, this.timezone);
    }

    /**
     * @return Display-ready string of the end of the performance
     */
    public String formattedPerformanceEndLocal() {
        return (performance_end_utc == null || performance_end_utc.isEmpty())? "":
                DateFormatter.formatFullDate(this.performance_end_utc, this.timezone);
    }

    /**
     * Is there a name listed for the ticket holder?
     */
    public boolean hasTicketHolderName() {
        // True when either the first or the last name is non-empty, so one part alone is enough.
        if( ticket_holder_first_name==null || ticket_holder_first_name.isEmpty()) {
            if( ticket_holder_last_name==null || ticket_holder_last_name.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Attempt to get the most accurate name associated with this ticket/token.
     */
    public String getTicketHolderFullName() {
        // Name priority is ticket holder, then attendee, then buyer, and "" when none has a name.
        if( hasTicketHolderName()) return fullName(ticket_holder_first_name, ticket_holder_last_name);
        if( hasAttendeeName()) return fullName(attendee_first_name, attendee_last_name);
        if( hasBuyerName()) return fullName(order_buyer_first_name, order_buyer_last_name);
        return "";
    }

    /**
     * First and last name with a space between; a missing (null) part shows as empty.
     */
    private static String fullName(String first_name, String last_name) {
        return (first_name == null ? "" : first_name) + " " + (last_name == null ? "" : last_name);
    }

    /**
     * Attendee first/last name
     */
    public boolean hasAttendeeName() {
        if( attendee_first_name == null || attendee_first_name.isEmpty()) {
            if( attendee_last_name == null || attendee_last_name.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Buyer first/last name
     */
    public boolean hasBuyerName() {
        if( order_buyer_first_name == null || order_buyer_first_name.isEmpty()) {
            if( order_buyer_last_name == null || order_buyer_last_name.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Gets the best name associated with this ticket for display with email (if it exits)
     */
    public String formattedAttendeeFullInfo() {
        // With a holder name this returns the name, plus ", email" when the email is non-empty.
        // Without one it returns the email alone.
        String ticketholder_info = "";
        if( hasTicketHolderName()) {
            ticketholder_info += getTicketHolderFullName();
            if ( ticket_holder_email != null && ticket_holder_email.length() > 0 ) ticketholder_info += ", " + ticket_holder_email;
        } else {
            return ticket_holder_email;
        }
        return ticketholder_info;
    }

    /**
     * @return True if the user has taken a selfie for this ticket and it still exists on disk
     */
    public boolean isSelfieOnDisk(Context ctx) {
        // A missing or zero-length file fails without loading. Otherwise the image must also load
        // through ImageHandler.
        File file = ImageHandler.getFile(ctx, getFilename(), true);
        if( !file.exists() ||  file.length() == 0) return false;
        return ImageHandler.getImage(ctx, getFilename(), true, true) != null;
    }

    /**
     * The selfie file is keyed by ticket id, e.g. "123.jpg", with "123-temp.jpg" as the temporary
     * copy.
     */
    public String getFilename() {
        return this.ticket_id + ".jpg";
    }

    public String getTempFilename() {
        return this.ticket_id + "-temp.jpg";
    }

    /**
     * @return True if this ticket has been transferred
     */
    public boolean hasBeenTransferred() {
        // Either the flag or a non-empty timestamp counts. hasBeenRedeemed and hasBeenRefunded
        // follow the same rule.
        if( !transferred && (transferred_utc == null || transferred_utc.isEmpty())) return false;
        return true;
    }

    /**
     * @return True if this ticket has been redeemed
     */
    public boolean hasBeenRedeemed() {
        if( !redeemed && (redeemed_utc == null || redeemed_utc.isEmpty())) return false;
        return true;
    }

    /**
     * @return True if this ticket has been refunded
     */
    public boolean hasBeenRefunded() {
        if( !refunded && (refunded_utc == null || refunded_utc.isEmpty())) return false;
        return true;
    }

    /**
     * Replace base ticket info with the values of a mappings map
     */
    public void updateFromHashmap(LinkedHashMap<String, String> fields) {
        // Keys absent from the map overwrite these fields with null. The boolean flags are left
        // untouched, so the hasBeen checks still see them.
        buyer_id = fields.get("buyer_id");
        state = fields.get("state");
        ticket_holder_first_name = fields.get("ticket_holder_first_name");
        ticket_holder_last_name = fields.get("ticket_holder_last_name");
        ticket_holder_email = fields.get("ticket_holder_email");
        redeemed_utc = fields.get("redeemed_utc");
        refunded_utc = fields.get("refunded_utc");
        transferred_utc = fields.get("transferred_utc");
    }
}
