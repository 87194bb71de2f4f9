/*
 * Shows the send-to form for one ticket. It looks up the performance and ticket named in the
 * launching intent's extras and stores them in fields inherited from TransferBaseActivity. The
 * Send button passes the typed first name, last name and email to the inherited transferTicket.
 * When the ticket has already been transferred, the current holder is shown above the form. A
 * TransferFooterView built from the same performance and ticket is added to the footer container
 * to summarise what is being sent.
 */
package com.garvivex.android.buyerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLEditText;
import com.garvivex.android.common.ui.TLTextView;

public class TicketTransferActivity extends TransferBaseActivity {

    private TLTextView transfer_belongs_to;
    private TLTextView transfer_current_owner;
    private TLTextView transfer_send_to_instead;
    private TLEditText first_name_field;
    private TLEditText last_name_field;
    private TLEditText email_address_field;

    private TLButton send_btn;
    private ViewGroup footer_view;
    private RelativeLayout footer_wrapper;

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        setTitle("SEND TO");

        // The launching intent must carry both ids as string extras. They go into the inherited
        // fields that transferTicket and the request it builds later read.
        ticket_id = getIntent().getExtras().getString("ticket_id");
        performance_id = getIntent().getExtras().getString("performance_id");
        performance = app_state.getUserTicketPerformance(performance_id);
        ticket = app_state.getUserTicket(performance, ticket_id);
        first_name_field = (TLEditText) findViewById(R.id.first_name_field);
        last_name_field = (TLEditText) findViewById(R.id.last_name_field);
        email_address_field = (TLEditText) findViewById(R.id.email_address_field);

        transfer_belongs_to = (TLTextView) findViewById(R.id.transfer_belongs_to);
        transfer_current_owner = (TLTextView) findViewById(R.id.transfer_current_owner);
        transfer_send_to_instead = (TLTextView) findViewById(R.id.transfer_send_to_instead);
        // The three owner views stay in the layout's default state unless the ticket has been
        // transferred. Then they appear, naming the current holder and offering to send it
        // elsewhere.
        if (ticket.hasBeenTransferred()) {
            transfer_belongs_to.setVisibility(View.VISIBLE);
            transfer_current_owner.setVisibility(View.VISIBLE);
            // Shown as the holder's full name, then a comma and a space, then the holder's email.
            transfer_current_owner.setText(ticket.getTicketHolderFullName() + ", " + ticket.ticket_holder_email);
            transfer_send_to_instead.setVisibility(View.VISIBLE);
        }

        send_btn = (TLButton) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String first_name = first_name_field.getText().toString();
                String last_name = last_name_field.getText().toString();
                String email_address = email_address_field.getText().toString();
                // The "other" target makes doTransfer require a non-empty first name, last name
                // and a well-formed email before anything is posted.
                transferTicket("other", first_name, last_name, email_address);
            }
        });

        footer_wrapper = (RelativeLayout) findViewById(R.id.ticket_detail_footer);
        // The footer casts its context back to TicketTransferActivity, so it can only be built
        // with this activity as context.
        footer_view = new TransferFooterView(this, performance, ticket);
        RelativeLayout.LayoutParams footer_layout_params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The footer spans the full width of its RelativeLayout container and takes only the
        // height its inflated content needs.
        footer_wrapper.addView(footer_view, footer_layout_params);

        enableBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores this screen's intent and the buyer branch in app_state each time the screen
        // resumes, replacing whatever was stored before.
        app_state.last_buyer_intent = getIntent();
        app_state.last_branch = Constants.AppBranch.buyer;
    }

    @Override
    public void onBackPressed() {
        // Back does not call super. Instead it starts a new TicketDetailActivity for the same
        // performance and ticket ids this screen was opened with.
        Intent intent = new Intent(this, TicketDetailActivity.class);
        intent.putExtra("performance_id", performance.performance_id);
        intent.putExtra("ticket_id", ticket.ticket_id);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //--ensure soft keyboard is dismissed when this view is paused
        this.hideKeyboard();
    }

    @Override
    protected int getLayoutResourceId() {
        // Supplies the content layout that holds every view id looked up in onCreate.
        return R.layout.activity_ticket_transfer;
    }

    /**
     * Read-only summary of the ticket being sent: ticket type name, seat info or confirmation
     * code, and event name.
     */
    private class TransferFooterView extends LinearLayout {

        private Performance performance;
        private Ticket ticket;
        private TicketTransferActivity context;

        public TransferFooterView(Context context, Performance performance, Ticket ticket) {
            super(context);

            this.context = (TicketTransferActivity) context;
            this.performance = performance;
            this.ticket = ticket;

            LayoutInflater inflater = this.context.getLayoutInflater();
            // Inflating with attachToRoot true adds the footer layout as children of this
            // LinearLayout, so the findViewById calls below search that content.
            inflater.inflate(R.layout.ticket_detail_footer, this, true);

            TextView type_name_view = (TextView) findViewById(R.id.footer_ticket_type_name);
            type_name_view.setText(this.ticket.name);

            TextView detail_view = (TextView) findViewById(R.id.footer_ticket_details);
            // Seat information is preferred; tickets without it show their confirmation code
            // instead.
            if (this.ticket.hasSeatingInfo()) {
                detail_view.setText(this.ticket.formattedSeatInfo());
            } else {
                detail_view.setText(this.ticket.confirmation_code);
            }

            TextView event_name_label = (TextView) findViewById(R.id.footer_event_name);
            event_name_label.setText(this.performance.event_name);
        }
    }
}
