/*
 * Shows a read-only ticket page for the transferred-and-redeemed state, with the holder's full
 * name twice, their email and the local transfer time. It inflates its layout into itself in the
 * constructor and, unlike the not-redeemed variant, attaches no buttons or listeners.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.widget.LinearLayout;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.ui.TLTextView;

public class TransferredRedeemed extends LinearLayout {
	private TicketDetailActivity context;
	private Ticket ticket;
	
	public TransferredRedeemed(Context context, Ticket ticket) {
		super(context);
		// The context must be a TicketDetailActivity; the cast throws ClassCastException for any
		// other Context.
		this.context = (TicketDetailActivity) context;
		this.ticket = ticket;
		this.context.getLayoutInflater().inflate(R.layout.ticket_detail_transferred_redeemed, this, true);
		
		TLTextView transferee_name1 = (TLTextView) findViewById(R.id.transferee_name);
		transferee_name1.setText(this.ticket.getTicketHolderFullName());
		TLTextView transferee_name2 = (TLTextView) findViewById(R.id.transferee_name2);
		transferee_name2.setText(this.ticket.getTicketHolderFullName());
		TLTextView transferee_email = (TLTextView) findViewById(R.id.transferee_email);
		transferee_email.setText(this.ticket.ticket_holder_email);
		TLTextView transferred_at = (TLTextView) findViewById(R.id.transfer_date);
		transferred_at.setText(this.ticket.timestampTransferredLocal());
	}
}
