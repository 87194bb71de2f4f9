/*
 * Shows the ticket-detail page for a ticket that is not the user's, with a button that opens the
 * ticket list. Building the page sets a shared flag in AppState so the list reloads when the user
 * returns to it.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.ui.TLButton;

public class NotMine extends LinearLayout {
    /**
     * AppState is a shared singleton, so the flag written below stays set after this view is gone.
     */
    protected AppState app_state = AppState.getInstance();
    private TicketDetailActivity context;

    public NotMine(Context context) {
        super(context);
        this.context = (TicketDetailActivity) context;
        LayoutInflater inflater = this.context.getLayoutInflater();
        inflater.inflate(R.layout.ticket_detail_not_mine, this, true);

        // so that when we navigate ticket list on back, list is refreshed
        app_state.performance_list_needs_refresh = true;

        TLButton back_to_events_btn = (TLButton) findViewById(R.id.back_to_events_btn);
        // The button starts TicketListActivity with a plain intent; no extras or flags are added
        // and this view does not finish the detail activity itself.
        back_to_events_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NotMine.this.context.startActivity(new Intent(NotMine.this.context, TicketListActivity.class));
            }
        });
    }
}
