/*
 * Shows the ticket page for a ticket that has been transferred but not yet redeemed. It fills in
 * the holder's full name in two places, their email and the local transfer time. Up to three
 * controls are wired, each only when the layout contains it. Two of them call transferTicket on
 * the hosting TicketDetailActivity with different first arguments and three nulls, and the third
 * opens TicketTransferActivity for the same performance and ticket.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketTransferActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLTextView;

public class TransferredNotRedeemed extends LinearLayout {
	private TicketDetailActivity context;
	private Ticket ticket;
	private Performance performance;
	private TLButton take_back_btn;
	private TLButton transfer_btn;
	private TLTextView transfer_resend_link;
	
	public TransferredNotRedeemed(Context context, Performance performance, Ticket ticket) {
		super(context);
		
		this.context = (TicketDetailActivity) context;
		this.ticket = ticket;
		this.performance = performance;
		this.context.getLayoutInflater().inflate(R.layout.ticket_detail_transferred_not_redeemed, this, true);
		
		TLTextView transferee_name1 = (TLTextView) findViewById(R.id.transferee_name);
		// The same full name fills two separate text views in this layout.
		transferee_name1.setText(this.ticket.getTicketHolderFullName());
		TLTextView transferee_name2 = (TLTextView) findViewById(R.id.transferee_name2);
		transferee_name2.setText(this.ticket.getTicketHolderFullName());
		TLTextView transferee_email = (TLTextView) findViewById(R.id.transferee_email);
		transferee_email.setText(this.ticket.ticket_holder_email);
		TLTextView transferred_at = (TLTextView) findViewById(R.id.transfer_date);
		transferred_at.setText(this.ticket.timestampTransferredLocal());
		
		take_back_btn = (TLButton) findViewById(R.id.take_back_button);
		// Each control is null-checked because findViewById returns null when the layout lacks
		// that id.
		if (take_back_btn != null) {
			take_back_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes "buyer" as the first argument and leaves the other three null.
					TransferredNotRedeemed.this.context.transferTicket("buyer", null, null, null);
				}
			});
		}

		transfer_btn = (TLButton) findViewById(R.id.transfer_button);
		if (transfer_btn != null) {
			transfer_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The ids travel as extras named performance_id and ticket_id.
					Intent intent = new Intent(context, TicketTransferActivity.class);
					intent.putExtra("performance_id", performance.performance_id);
					intent.putExtra("ticket_id", ticket.ticket_id);
					context.startActivity(intent);
				}
			});
		}
		
		transfer_resend_link = (TLTextView) findViewById(R.id.transfer_resend_link);
		if (transfer_resend_link != null) {
			transfer_resend_link.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Makes the same call as the take-back button but with "just_resend_email" as
					// the first argument.
					TransferredNotRedeemed.this.context.transferTicket("just_resend_email", null, null, null);
				}
			});
		}
	}
}
