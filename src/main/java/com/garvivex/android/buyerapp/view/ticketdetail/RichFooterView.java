/*
 * Builds the fuller footer for a ticket page by inflating its layout into itself and filling four
 * text views. They show the ticket name, a seat or confirmation line, the event name and the
 * performance start time. All of this happens once in the constructor, so the footer keeps the
 * data it was built with.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.widget.LinearLayout;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.ui.AutoResizeTLTextView;
import com.garvivex.android.common.ui.TLTextView;

public class RichFooterView extends LinearLayout {
	private TicketDetailActivity context;
	private Performance performance;
	private Ticket ticket;
		
	public RichFooterView(Context context, Performance performance, Ticket ticket) {
		super(context);
		// The context must be a TicketDetailActivity; the cast throws ClassCastException for any
		// other Context.
		this.context = (TicketDetailActivity) context;
		this.performance = performance;
		this.ticket = ticket;
		this.context.getLayoutInflater().inflate(R.layout.ticket_detail_rich_footer, this, true);
		
		AutoResizeTLTextView ticket_type_name = (AutoResizeTLTextView) findViewById(R.id.footer_ticket_type_name);
		// The ticket name may shrink, down to text size 14, to fit in at most two lines; the size
		// cache is switched off.
		ticket_type_name.setMaxLines(2);
		ticket_type_name.setMinTextSize(14);
		ticket_type_name.enableSizeCache(false);
		ticket_type_name.setText(this.ticket.name);
		
		TLTextView ticket_details = (TLTextView) findViewById(R.id.footer_ticket_details);
		TLTextView event_name = (TLTextView) findViewById(R.id.footer_event_name);
		TLTextView performance_date = (TLTextView) findViewById(R.id.footer_performance_date);
		
		// Seated tickets show their formatted seat info, and all others fall back to the
		// confirmation code.
		if (this.ticket.hasSeatingInfo()) {
			ticket_details.setText(this.ticket.formattedSeatInfo());
		} else {
			ticket_details.setText(this.ticket.confirmation_code);
		}
				
		event_name.setText(this.performance.event_name);
		performance_date.setText(this.performance.formattedStartLocal());
	}
}
