package com.garvivex.android.common.requestlistener;

import android.content.Context;

import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.util.DialogHandler;

import retrofit2.Response;

/**
 * Request Listener for handling callbacks from requests to set a password for a newly created
 * account
 */
public class ChangePasswordPUTRequestListener implements RequestListener<Response<Void>> {

    // Fields ---
    private Context ctx;
    private Runnable on_complete_method; // Runnable to execute on successful password change

    // Constructor
    public ChangePasswordPUTRequestListener( final Context ctx, final Runnable on_complete_method )
    {
        // on_complete_method must be non-null, since it runs on every successful response.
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
                        DialogHandler.showDialog(ctx, "Change Password Failure", "Failed to create account.", "Ok");
                    }
        })).run();
    }

    /**
     * Handle success by moving forward.
     */
    public void onRequestSuccess(Response<Void> response) {
        // The Void response has no body to store, and its status is not read here.
        on_complete_method.run();
    }
}
