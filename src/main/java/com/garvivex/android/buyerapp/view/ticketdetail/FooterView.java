/*
 * Fills the ticket-detail footer from a ticket and its performance: the ticket type name, a
 * details line and the event name. Everything is set once in the constructor, so a later change to
 * the ticket is not shown until a new FooterView is built.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.ui.TLTextView;

public class FooterView extends LinearLayout{
    private Ticket ticket;
    private TicketDetailActivity context;
    private Performance performance;

    public FooterView(Context context, Performance performance, Ticket ticket) {
        super(context);
        // The cast requires the hosting context to be a TicketDetailActivity; any other context
        // throws ClassCastException here.
        this.context = (TicketDetailActivity) context;
        this.performance = performance;
        this.ticket = ticket;
        LayoutInflater inflater = this.context.getLayoutInflater();
        inflater.inflate(R.layout.ticket_detail_footer, this, true);

        ((TLTextView)findViewById(R.id.footer_ticket_type_name)).setText(this.ticket.name);
        TLTextView tv = ((TLTextView)findViewById(R.id.footer_ticket_details));
        // The details line shows the formatted seat info when the ticket has seating, and
        // otherwise falls back to the confirmation code.
        if (this.ticket.hasSeatingInfo()) {
            tv.setText(this.ticket.formattedSeatInfo());
        } else {
            tv.setText(this.ticket.confirmation_code);
        }
        ((TLTextView)findViewById(R.id.footer_event_name)).setText(this.performance.event_name);
    }
}
