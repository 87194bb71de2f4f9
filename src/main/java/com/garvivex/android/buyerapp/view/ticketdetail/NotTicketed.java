/*
 * Shows a ticket-detail page that names the performance's event and offers a transfer button. Only
 * the event name is taken for display; the ticket is kept so its id can be handed to the transfer
 * screen.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketTransferActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLTextView;

public class NotTicketed extends LinearLayout {
    private Ticket ticket;
    private TicketDetailActivity context;
    private TLButton transfer_btn;
    private Performance performance;

    public NotTicketed(Context context, Performance performance, Ticket ticket) {
        super(context);
        this.context = (TicketDetailActivity) context;
        this.performance = performance;
        this.ticket = ticket;

        LayoutInflater inflater = this.context.getLayoutInflater();
        inflater.inflate(R.layout.ticket_detail_not_ticketed, this, true);

        ((TLTextView)findViewById(R.id.event_name)).setText(this.performance.event_name);

        // transfer_button is optional in the layout; when it is missing, the page has no transfer
        // action and no listener is set.
        transfer_btn = (TLButton) findViewById(R.id.transfer_button);
        if (transfer_btn != null) {
            transfer_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TicketTransferActivity receives the performance and ticket ids under the
                    // keys performance_id and ticket_id, the same keys NotSelfie uses, so both
                    // pages open the transfer screen with the same extras.
                    Intent intent = new Intent(NotTicketed.this.context, TicketTransferActivity.class);
                    intent.putExtra("performance_id", NotTicketed.this.performance.performance_id);
                    intent.putExtra("ticket_id", NotTicketed.this.ticket.ticket_id);
                    NotTicketed.this.context.startActivity(intent);
                }
            });
        }
    }
}
