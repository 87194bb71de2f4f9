package com.garvivex.android.common.requestlistener;

import android.content.Context;

import com.garvivex.android.common.model.User;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.util.DialogHandler;

/**
 * Request Listener for handling callbacks from requests to log in a User
 */
public class LoginRequestListener implements RequestListener<User> {

    // Fields ---
    private AppState app_state;
    private Context ctx;
    private Runnable on_complete_method; // Runnable to execute on successful login


    // Constructor
    public LoginRequestListener(final Context ctx, final Runnable on_complete_method) {
        app_state = AppState.getInstance();
        this.ctx = ctx;
        this.on_complete_method = on_complete_method;
    }

    /**
     * Handle failure by showing a dialog. (Successful retrieval will move us forward)
     */
    public void onRequestFailure(Throwable ex) {
        (new RequestFailureHandler(ctx, new GarviVexRequestException(ex),
                new Runnable() {
                    public void run() {
                       DialogHandler.showDialog(ctx, "Login Failure", "Invalid email or password", "Ok");
                    }
        })).run();
    }

    /**
     * Handle success by storing the state of the user's login and move forward.
     */
    public void onRequestSuccess(User result) {
        // The progress dialog is dismissed on success, whether or not a user came back.
        app_state.dismissProgressDialog();

        // Store user information
        if( result != null ) {
            app_state.setPreference("user_email_address", result.email_address);
            // setToken is not called here, so this saves whatever token AppState already holds.
            app_state.saveToken();
        }
        app_state.setLoggedInUser(result);

        on_complete_method.run();
    }
}
