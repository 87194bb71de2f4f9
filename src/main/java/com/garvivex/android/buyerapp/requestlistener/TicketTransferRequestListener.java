/*
 * Handles the server's reply to a transfer of one ticket of one performance. On success it marks
 * the performance list stale and writes the returned ticket into AppState with setUserTicket. It
 * then opens TicketDetailActivity for that ticket, or shows an error dialog if setUserTicket
 * reports failure. On failure it hands off to RequestFailureHandler, and for a
 * NOT_ELIGIBLE_FOR_TRANSFER error it updates the local ticket from the error info before showing a
 * dialog.
 */
package com.garvivex.android.buyerapp.requestlistener;

import android.content.Context;
import android.content.Intent;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.util.DialogHandler;

/**
 * Request listener that handles the result of a ticket transfer request.
 **/
public class TicketTransferRequestListener implements RequestListener<Ticket> {

    private Context context;
    private AppState app_state = AppState.getInstance();
    private Performance performance;
    /**
     * Reassigned on success unless the state is not_your_ticket. showConfirmError reads this field
     * when Ok is pressed, so the dialog stores whatever the field holds at that time.
     */
    private Ticket ticket;

    public TicketTransferRequestListener(Context context,
                                     Performance performance,
                                     Ticket ticket) {
        this.context = context;
        this.performance = performance;
        this.ticket = ticket;
    }

    @Override
    public void onRequestFailure(Throwable request_error) {
        final GarviVexRequestException request_exception = new GarviVexRequestException(request_error);
        new RequestFailureHandler(this.context, request_exception, new Runnable() {
            @Override
            public void run() {
                // The runnable does nothing when tl_error is null or carries another code.
                if (request_exception.tl_error != null) {
                    if (request_exception.tl_error.code.equals("NOT_ELIGIBLE_FOR_TRANSFER")) {
                        // The ticket is updated before the dialog so that the copy stored when Ok
                        // is pressed carries the server's info.
                        ticket.updateFromHashmap(request_exception.tl_error.info);
                        showConfirmError("We've encountered an error", "This ticket is not transferrable.");
                    }
                }
            }
        }).run();
    }

    @Override
    public void onRequestSuccess(Ticket ticket) {
        app_state.dismissProgressDialog();

        // Set so that the ticket list reloads instead of showing the pre-transfer state.
        app_state.performance_list_needs_refresh = true;
        // For not_your_ticket, only the state is copied (its cached page state is dropped) and the
        // rest of the local ticket is kept.
        // Any other state replaces it with the returned ticket.
        if (ticket.state.equals("not_your_ticket")) {
            this.ticket.state = ticket.state;
            this.ticket.setTicketState(null);
        } else {
            this.ticket = ticket;
        }
        // On a false result the error dialog replaces navigation, yet its Ok button still stores
        // the ticket and opens the same detail screen.
        if (app_state.setUserTicket(performance.performance_id, this.ticket)) {
            Intent intent = new Intent(context, TicketDetailActivity.class);
            intent.putExtra("performance_id", performance.performance_id);
            intent.putExtra("ticket_id", this.ticket.ticket_id);
            context.startActivity(intent);
        } else {
            showConfirmError("Transfer Failure", "Could not update local data, ticket not found.");
        }
    }

    private void showConfirmError(String title, String message) {
        // The Ok runnable repeats the success path: it flags a refresh, stores the ticket and
        // opens the detail screen with the performance and ticket ids. The second button has an
        // empty label and an empty runnable.
        DialogHandler.showConfirmDialog(context, title, message, "Ok", "", new Runnable() {
            @Override
            public void run() {
                app_state.performance_list_needs_refresh = true;
                app_state.setUserTicket(performance.performance_id, ticket);
                Intent intent = new Intent(context, TicketDetailActivity.class);
                intent.putExtra("performance_id", performance.performance_id);
                intent.putExtra("ticket_id", ticket.ticket_id);
                context.startActivity(intent);
            }
        }, new Runnable() {
            @Override
            public void run()  { }
        }, false);
    }
}
