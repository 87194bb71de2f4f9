/*
 * Shows the outcome of one ticket check-in, read from the starting intent's extras: a boolean
 * result, an error string, the redeemed count and total, a serialized Ticket and a details string.
 * onCreate copies those extras into fields, binds the views and fills in the ticket text or blanks
 * it. It then takes one of two styling paths: showConnectionError when error equals
 * "connection_error", otherwise showResults, which colors the screen by result. A tap anywhere on
 * the content view finishes the activity.
 */
package com.garvivex.android.checkinapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.services.Constants;

public class CaptureResultsActivity extends BaseActivity {
    private String results_details;
    private boolean result;
    private String error;
    private int redeemed_count;
    private int redeemed_total;
    private Ticket ticket;
    private View root_view;
    private ImageView scan_results_icon;
    private TextView scan_results_details;
    private TextView scan_results_ticket_status;
    private TextView scan_results_instruction;
    private TextView scan_results_attendee_name;
    private TextView scan_results_ticket_type_name;
    private TextView scan_results_ticket_details;
    private ImageView scan_results_background_image;
    private LinearLayout scan_results_footer;
    private TextView scan_results_event_name;
    private TextView scan_results_performance_date;
    private TextView scan_results_ticket_count;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle("Check In Results");
        // Marks the seller branch in the shared app_state so navigation code elsewhere knows which
        // branch was last used.
        app_state.last_branch = Constants.AppBranch.seller;

        // Without a selected organization, OrganizationsActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP.
        if (app_state.getSelectedOrganization() == null) {
            Intent intent = new Intent(this, OrganizationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        Intent intent = getIntent();

        // Missing extras fall back to defaults: result reads false, so the invalid styling is
        // used, and both counts read 0, giving "0/0".
        result = intent.getBooleanExtra("result", false);
        error = intent.getStringExtra("error");
        redeemed_total = intent.getIntExtra("redeemed_total", 0);
        redeemed_count = intent.getIntExtra("redeemed_count", 0);
        // The ticket is null when the extra is absent, and that null is what selects the not-found
        // branch below.
        ticket = (Ticket) intent.getSerializableExtra("ticket");
        results_details = intent.getStringExtra("results_details");

        root_view = findViewById(android.R.id.content);
        scan_results_icon = (ImageView) findViewById(R.id.scan_results_icon);
        scan_results_details = (TextView) findViewById(R.id.scan_results_details);
        scan_results_ticket_status = (TextView) findViewById(R.id.scan_results_ticket_status);
        scan_results_instruction = (TextView) findViewById(R.id.scan_results_instruction);
        scan_results_attendee_name = (TextView) findViewById(R.id.scan_results_attendee_name);
        scan_results_ticket_type_name = (TextView) findViewById(R.id.scan_results_ticket_type_name);
        scan_results_ticket_details = (TextView) findViewById(R.id.scan_results_ticket_details);
        scan_results_background_image = (ImageView) findViewById(R.id.scan_results_background_image);
        scan_results_footer = (LinearLayout) findViewById(R.id.scan_results_footer);

        scan_results_event_name = (TextView) findViewById(R.id.scan_results_event_name);
        scan_results_performance_date = (TextView) findViewById(R.id.scan_results_performance_date);
        scan_results_ticket_count = (TextView) findViewById(R.id.scan_results_ticket_count);

        scan_results_details.setText(results_details);
        // Shows redeemed over total, for example count 2 and total 5 give "2/5".
        scan_results_ticket_count.setText(redeemed_count + "/" + redeemed_total);

        if (ticket != null) {
            scan_results_attendee_name.setText(ticket.getTicketHolderFullName());
            scan_results_ticket_type_name.setText(ticket.name);

            // Seat info fills the details line when the ticket has it; otherwise the confirmation
            // code is shown there.
            if(ticket.hasSeatingInfo()){
                scan_results_ticket_details.setText(ticket.formattedSeatInfo());
            }
            else {
                scan_results_ticket_details.setText(ticket.confirmation_code);
            }

            scan_results_event_name.setText(ticket.event_name);
            scan_results_performance_date.setText(ticket.formattedPerformanceStartLocal());
        } else {
            // With no ticket, the details text set above is replaced by TICKET NOT FOUND, except
            // for a connection error, where the passed results_details stays visible.
            if (!"connection_error".equals(error)) {
                scan_results_details.setText("TICKET NOT FOUND");
            }

            // Every ticket field is set to empty text, so no ticket data appears without a ticket.
            scan_results_attendee_name.setText("");
            scan_results_ticket_type_name.setText("");
            scan_results_ticket_details.setText("");
            scan_results_event_name.setText("");
            scan_results_performance_date.setText("");
        }


        // root_view is the android.R.id.content container, so a tap anywhere on the screen content
        // closes it.
        root_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A connection error takes precedence over result when choosing the styling.
        if ("connection_error".equals(error)) {
            showConnectionError();
        } else {
            showResults();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this activity app_state's current context each time it comes to the front.
        app_state.context = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * White instruction and count text, then a success icon, background and light green footer
     * when result is true, or a failure icon, background and red footer otherwise.
     */
    private void showResults() {
        scan_results_instruction.setTextColor(getResources().getColor(R.color.white));
        scan_results_ticket_count.setTextColor(getResources().getColor(R.color.white));

        if (result) {
            scan_results_ticket_status.setText("Valid Ticket");
            scan_results_icon.setImageResource(R.drawable.scan_success_icon);
            scan_results_background_image.setImageResource(R.drawable.scan_success_background);
            scan_results_footer.setBackgroundColor(getResources().getColor(R.color.light_green));
        } else {
            scan_results_ticket_status.setText("Invalid Ticket");
            scan_results_icon.setImageResource(R.drawable.scan_fail_icon);
            scan_results_background_image.setImageResource(R.drawable.scan_fail_background);
            scan_results_footer.setBackgroundColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Uses black instruction and count text, the failure icon, a light grey image and a dark grey
     * footer, and labels the status "Error" instead of valid or invalid.
     */
    private void showConnectionError() {
        scan_results_ticket_status.setText("Error");
        scan_results_ticket_count.setTextColor(getResources().getColor(R.color.black));
        scan_results_instruction.setTextColor(getResources().getColor(R.color.black));
        scan_results_icon.setImageResource(R.drawable.scan_fail_icon);
        // A color resource passed to setImageResource makes the ImageView draw a plain light grey
        // fill.
        scan_results_background_image.setImageResource(R.color.light_grey);
        scan_results_footer.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.checkinapp_scan_results;
    }
}
