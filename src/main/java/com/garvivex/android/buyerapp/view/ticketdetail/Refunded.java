/*
 * Shows the detail page for a refunded ticket, with the refund time in local form and a button
 * back to the ticket list. All content is set once in the constructor.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLTextView;

public class Refunded extends LinearLayout {
    private TicketDetailActivity context;
    private Ticket ticket;

    public Refunded(Context context, Performance performance, Ticket ticket) {
        super(context);
        this.context = (TicketDetailActivity) context;
        this.ticket = ticket;

        LayoutInflater inflater = this.context.getLayoutInflater();
        inflater.inflate(R.layout.ticket_detail_refunded, this, true);

        ((TLTextView)findViewById(R.id.refund_date)).setText(this.ticket.timestampRefundedLocal());

        // The layout must contain back_to_events_btn; if findViewById returned null, setting the
        // listener would throw NullPointerException.
        TLButton back_to_events_btn = (TLButton) findViewById(R.id.back_to_events_btn);
        back_to_events_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike NotMine, this page does not set performance_list_needs_refresh before
                // sending the user to the list.
                Refunded.this.context.startActivity(new Intent(Refunded.this.context, TicketListActivity.class));
            }
        });
    }
}
