package com.garvivex.android.common.requestlistener;

import android.content.Context;

import com.garvivex.android.common.model.SocialAuthenticateResponse;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.util.DialogHandler;

/**
 * Request Listener for handling callbacks when requesting a Social Authentication
 */
public class AuthenticateSocialRequestListener implements RequestListener<SocialAuthenticateResponse> {

    // Fields ---
    private AppState app_state;
    private Context ctx;
    private Runnable on_complete_method;


    // Constructor
    public AuthenticateSocialRequestListener(final Context ctx, final Runnable on_complete_method) {
        app_state = AppState.getInstance();
        this.ctx = ctx;
        this.on_complete_method = on_complete_method;
    }

    /**
     * Handle failure by showing a dialog. (Successful retrieval will move us forward)
     */
    public void onRequestFailure(Throwable ex) {

        // The progress dialog is dismissed before failure handling, so it never stays up behind
        // the failure dialog.
        app_state.dismissProgressDialog();

        (new RequestFailureHandler(ctx, new GarviVexRequestException(ex),
            new Runnable() {
                public void run() {
                    // RequestFailureHandler runs at once with the wrapped exception and this
                    // dialog as its fallback.
                    DialogHandler.showDialog(ctx, "Failure", "Could not authenticate social connection", "Ok");
                }
            }
        )).run();
    }

    /**
     * Handle success by storing the state of the user's login and move forward.
     */
    public void onRequestSuccess(SocialAuthenticateResponse result) {
        app_state.dismissProgressDialog();

        // result.user_data must be non-null. The email and token are stored and saved before the
        // user is set and on_complete_method runs, so the next step sees a logged-in state.
        app_state.setPreference("user_email_address", result.user_data.email_address);
        app_state.setToken(result.token);
        app_state.saveToken();

        app_state.setLoggedInUser(result.user_data);

        on_complete_method.run();
    }
}
