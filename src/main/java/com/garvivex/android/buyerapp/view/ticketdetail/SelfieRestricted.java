/*
 * Shows the ticket page for the restricted-selfie state, including the time from the performance
 * at which a selfie becomes available. Like the other detail views, it inflates its layout into
 * itself in the constructor and casts the context to TicketDetailActivity, so it works only inside
 * that activity. When the layout has a transfer button, the button opens TicketTransferActivity
 * with the performance and ticket ids.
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

public class SelfieRestricted extends LinearLayout {
	private TicketDetailActivity context;
	private Ticket ticket;
	private Performance performance;
	private TLButton transfer_btn;
	
	public SelfieRestricted(Context context, Performance performance, Ticket ticket) {
		super(context);
		
		this.context = (TicketDetailActivity) context;
		this.ticket = ticket;
		this.performance = performance;
		this.context.getLayoutInflater().inflate(R.layout.ticket_detail_selfie_restricted, this, true);
		
		TLTextView startDate = (TLTextView) findViewById(R.id.start_date);
		startDate.setText(this.performance.timestampSelfieAvailableTime());
		
		// The button is null-checked because findViewById returns null when this layout lacks the
		// id.
		transfer_btn = (TLButton) findViewById(R.id.transfer_button);
		if (transfer_btn != null) {
			transfer_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, TicketTransferActivity.class);
					intent.putExtra("performance_id", performance.performance_id);
					intent.putExtra("ticket_id", ticket.ticket_id);
					context.startActivity(intent);
				}
			});
		}
	}
}
