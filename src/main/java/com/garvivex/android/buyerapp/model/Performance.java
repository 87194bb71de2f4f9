/*
 * Holds one performance's event, venue and timing data together with its tickets. It turns the
 * stored UTC strings into display text in the performance's own timezone through DateFormatter.
 * Each formatter returns "" for an empty source string instead of formatting it, and a null field
 * throws NullPointerException because isEmpty is called on it directly. isSelfieAvailable checks
 * selfie_start_utc against the current time. getTicketState combines that check, the ticket's
 * server state string and whether its selfie image is on disk to pick a Constants.TicketState.
 */
package com.garvivex.android.buyerapp.model;

import android.content.Context;

import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.util.DateFormatter;

import java.util.Date;
import java.util.List;

public class Performance {
    public String performance_id;
    public String event_name;
    public String venue_name;
    public String venue_info;
    /**
     * Passed to every formatter so that each UTC string renders in this timezone.
     */
    public String timezone;
    /**
     * An empty value means the selfie is never available and its timestamp formats as "".
     */
    public String selfie_start_utc;
    public String start_utc;
    public String end_utc;
    /**
     * UserTicketListRequestListener's cleanup task matches each ticket id here against stored
     * image file names and deletes files that match no ticket.
     */
    public List<Ticket> tickets;
    public SelfieAnimationSettings selfie_ticket_animation_settings;

    public String formattedStartLocal() {
        if (this.start_utc.isEmpty()) { return ""; }
        return DateFormatter.formatFullDate(this.start_utc, this.timezone);
    }

    public String formattedLongStartDateLocal() {
        if (this.start_utc.isEmpty()) { return ""; }
        return DateFormatter.formatLongJustDate(this.start_utc, this.timezone);
    }

    public String formattedShortStartDateLocal() {
        if (this.start_utc.isEmpty()) { return ""; }
        return DateFormatter.formatShortJustDate(this.start_utc, this.timezone);
    }

    public String formattedShortEndDateLocal() {
        if (this.end_utc.isEmpty()) { return ""; }
        return DateFormatter.formatShortJustDate(this.end_utc, this.timezone);
    }

    public String formattedStartTimeLocal() {
        if (this.start_utc.isEmpty()) { return ""; }
        return DateFormatter.formatJustTime(this.start_utc, this.timezone);
    }

    public String formattedEndTimeLocal() {
        if (this.end_utc.isEmpty()) { return ""; }
        return DateFormatter.formatJustTime(this.end_utc, this.timezone);
    }

    /**
     * Both ends must be set or the result is "". Otherwise each end is formatted with
     * formatJustTime and the two are joined as start + " - " + end.
     */
    public String formattedTimeRangeLocal() {
        if (this.start_utc.isEmpty() || this.end_utc.isEmpty()) { return ""; }
        return DateFormatter.formatJustTime(this.start_utc, this.timezone) + " - " + DateFormatter.formatJustTime(this.end_utc, this.timezone);
    }

    public String timestampSelfieAvailableTime() {
        if (this.selfie_start_utc.isEmpty()) {
            return "";
        }
        return DateFormatter.formatTimestamp(this.selfie_start_utc, this.timezone);
    }

    /**
     * The comparison is strict, so at the exact selfie start instant this is still false. The
     * current time comes from the device clock.
     */
    public boolean isSelfieAvailable() {
        if (this.selfie_start_utc.isEmpty()) {
            return false;
        }
        Date selfie_available_date = DateFormatter.fromJSONDateString(this.selfie_start_utc);
        Date current_date = new Date();
        if (current_date.after(selfie_available_date)) {
            return true;
        }

        return false;
    }
    
    /**
     * Compares the short date strings of start and end in the performance timezone, ignoring case.
     * For example, a start at 23:00 and an end at 01:00 the next local day give different strings,
     * so the result is true.
     */
    public boolean isMultiDay() {
        if (DateFormatter.formatShortJustDate(start_utc,timezone).equalsIgnoreCase(DateFormatter.formatShortJustDate(end_utc,timezone))) {
            return false;
        }
        return true;
    }


    /**
     * Defaults to Selfieable, so an unknown state string, or selfie_not_redeemed once the selfie
     * time has passed, falls through to it. The state strings are checked in order, and context is
     * used only for the on-disk check.
     */
    public Constants.TicketState getTicketState(Context context, Ticket current_ticket){
        Constants.TicketState ticket_state = Constants.TicketState.TicketState_Selfieable;
        if(current_ticket.state.equals("not_your_ticket")){
            ticket_state = Constants.TicketState.TicketState_Not_Your_Ticket;
        } else if (current_ticket.state.equals("refunded")) {
            ticket_state = Constants.TicketState.TicketState_Refunded;
        } else if (current_ticket.state.equals("transferred_redeemed")) {
            ticket_state = Constants.TicketState.TicketState_Transferred_Redeemed;
        } else if (current_ticket.state.equals("transferred_not_redeemed")) {
            ticket_state = Constants.TicketState.TicketState_Transferred_Not_Redeemed;
        } else if (current_ticket.state.equals("not_ticketed")) {
            ticket_state = Constants.TicketState.TicketState_Performance_Not_Ticketed;
        } else if (current_ticket.state.equals("not_selfie")) {
            ticket_state = Constants.TicketState.TicketState_Performance_Not_Selfie;
        } else if (current_ticket.state.equals("selfie_redeemed")) {
            // A redeemed selfie counts as pending until its image file is present locally.
            if (current_ticket.isSelfieOnDisk(context)) {
                ticket_state = Constants.TicketState.TicketState_Redeemed_With_Selfie;
            } else {
                ticket_state = Constants.TicketState.TicketState_Redeemed_With_Selfie_Pending;
            }
        } else if (current_ticket.state.equals("selfie_not_redeemed") && !this.isSelfieAvailable()) {
            // Reached only for selfie_not_redeemed before the selfie start time.
            ticket_state = Constants.TicketState.TicketState_Selfie_Restricted;
        }
        
        return ticket_state;
    }
}
