/*
 * Handles the outcome of a social connection lookup, closing the progress dialog first either way.
 * A failure goes to RequestFailureHandler with a fallback dialog. A success stores the connection
 * in AppState and runs the completion callback only when both id and user_id are present;
 * otherwise it runs the error callback and explains in a dialog.
 */
package com.garvivex.android.common.requestlistener;

import android.content.Context;

import com.garvivex.android.common.model.SocialConnection;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.util.DialogHandler;

/**
 * Request Listener for handling callbacks when requesting a Social Connection
 */
public class SocialConnectionRequestListener implements RequestListener<SocialConnection> {

    // Fields ---
    private AppState app_state;
    private Context ctx;
    private Runnable on_complete_method;
    /**
     * Run for a successful response that lacks an id or a linked user_id, before the explanatory
     * dialog is shown.
     */
    private Runnable on_error_method;


    // Constructor
    public SocialConnectionRequestListener(final Context ctx, final Runnable on_complete_method, Runnable on_error_method) {
        app_state = AppState.getInstance();
        this.ctx = ctx;
        this.on_complete_method = on_complete_method;
        this.on_error_method = on_error_method;
    }

    /**
     * Handle failure by showing a dialog. (Successful retrieval will move us forward)
     */
    public void onRequestFailure(Throwable ex) {

        app_state.dismissProgressDialog();

        (new RequestFailureHandler(ctx, new GarviVexRequestException(ex),
            new Runnable() {
                public void run() {
                    DialogHandler.showDialog(ctx, "Failure", "Could not retrieve social connection", "Ok");
                }
        })).run();
    }

    /**
     * Handle success by storing the state of the social connection and move forward.
     */
    public void onRequestSuccess(SocialConnection result) {
        app_state.dismissProgressDialog();

        // A null id means no connection record came back, so the message has no type or email to
        // name.
        if(result.id == null) {

            on_error_method.run();
            DialogHandler.showDialog(ctx, "Failure",
                    "There is no Garvivex user associated with this account.", "Ok");

        } else if(result.user_id == null) {

            // Here the connection exists with no linked user, so its type and email_address go
            // into the message; Java concatenation prints a null value of either as "null".
            on_error_method.run();
            DialogHandler.showDialog(ctx, "Failure",
                        "There is no Garvivex user associated with the "+ result.type + " account for " + result.email_address + ".", "Ok");

        } else {
            // Store connection state in app
            app_state.setSocialConnection(result);
            // Runs only after the connection is stored in AppState.
            on_complete_method.run();
        }
    }
}
