/*
 * Base for screens that send a ticket to someone. Subclasses fill the ticket, performance and id
 * fields and then call transferTicket. transferTicket may first ask for confirmation. doTransfer
 * then checks the recipient fields and hands a request runnable to the connection helper. The
 * runnable posts a TicketTransferPostObject and delivers the server's answer to a
 * TicketTransferRequestListener on the main thread.
 */
package com.garvivex.android.buyerapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Patterns;

import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.buyerapp.model.TicketTransferPostObject;
import com.garvivex.android.buyerapp.requestlistener.TicketTransferRequestListener;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.util.DialogHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class TransferBaseActivity extends BaseActivity {

    protected String ticket_id;
    protected String performance_id;
    protected Ticket ticket;
    protected Performance performance;

    /**
     * Requires ticket to be set and a user to be logged in, since both are dereferenced before any
     * dialog is shown.
     */
    public void transferTicket(String to_whom, String first_name, String last_name, String email_address) {
        String logged_in_user_id = app_state.getLoggedInUser().id;

        // The confirmation dialog appears only when the ticket's buyer id differs from the
        // logged-in user's id. When they match, the transfer proceeds straight away.
        if (!ticket.buyer_id.equals(logged_in_user_id)) {
            //--this is not your ticket - doing a warning dialog too
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Careful now!");
            builder.setMessage("Once you send this ticket to someone else, you can't get it back.");

            // Only the Send button continues to doTransfer, carrying the same arguments captured
            // when transferTicket was called.
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doTransfer(to_whom, first_name, last_name, email_address);
                }
            });

            // AlertDialog buttons close the dialog themselves, so Cancel ends the flow without any
            // transfer.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //--dismiss dialog
                }
            });

            builder.show();
        } else {
            doTransfer(to_whom, first_name, last_name, email_address);
        }
    }

    //--verify the fields --> create the transfer object
    //--and post it to the server
    private void doTransfer(
            String to_whom,
            String first_name,
            String last_name,
            String email_address) {

        // Field checks apply only when sending to "other". They stop at the first failure, showing
        // one dialog and posting nothing.
        if (to_whom.equals("other")) {
            if (first_name.isEmpty()) {
                DialogHandler.showDialog(this, "Form is Invalid", "Please enter a first name.", "OK");
                return;
            }

            if (last_name.isEmpty()) {
                DialogHandler.showDialog(this, "Form is Invalid", "Please enter a last name.", "OK");
                return;
            }

            if (email_address.isEmpty()) {
                DialogHandler.showDialog(this, "Form is Invalid", "Please enter an email address.", "OK");
                return;
            } else {
                if (!Patterns.EMAIL_ADDRESS.matcher(email_address).matches()) {
                    DialogHandler.showDialog(this, "Form is Invalid", "Please enter a valid email address.", "OK");
                    return;
                }
            }
        }

        // The request is wrapped in a runnable so that connection.makeRequest decides when, and
        // whether, it runs.
        Runnable request_runnable = () -> {
            TicketTransferRequestListener listener = new TicketTransferRequestListener(this, performance, ticket);

            TicketTransferPostObject transfer_post_object = new TicketTransferPostObject();
            transfer_post_object.ticket_id = ticket.ticket_id;
            transfer_post_object.transfer_to = to_whom;
            // A fixed label identifying this client, sent alongside the recipient details.
            transfer_post_object.method = "Android-Buyer-App";
            transfer_post_object.first_name = first_name;
            transfer_post_object.last_name = last_name;
            transfer_post_object.email_address = email_address;

            ServerApi service = RetrofitClient.INSTANCE.getInstance(getApplication()).create(ServerApi.class);

            // The call runs on an I/O thread. Its result is observed on the main thread, so the
            // listener's success and failure handlers can touch the UI.
            service.transferTicket(ticket.ticket_id, transfer_post_object)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(listener::onRequestSuccess, listener::onRequestFailure);
        };

        // The progress dialog is shown before the runnable is handed to connection.makeRequest,
        // whether or not the request has started.
        app_state.showProgressDialog("Transferring ticket...");
        connection.makeRequest(this, request_runnable, true, false);
    }

    @Override
    protected int getLayoutResourceId() {
        // Returns 0, meaning no layout of its own. Subclasses such as TicketTransferActivity
        // override this with their content layout.
        return 0;
    }
}
