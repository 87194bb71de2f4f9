/*
 * Built once per failed request with the exception and a fallback runnable, configured through its
 * setters, then run. Connection.makeRequest runs one with no fallback when fetching a token fails.
 * run first dismisses the shared progress dialog held by AppState, if asked to. It then switches
 * on the exception's error_type and runs at most one handler or shows at most one dialog.
 */
package com.garvivex.android.common.services;

import android.content.Context;

import com.garvivex.android.common.util.DialogHandler;

/**
 * Sorts a failed request by its GarviVexRequestException: network, maintenance and not-found
 * errors go to the connection error handler (not-found ones to the not-found handler where one is
 * set), other failures to the runnable given. A dialog shows only where no handler takes the
 * failure and notifications are not suppressed. The progress dialog is dismissed first unless
 * setDismissesWaitDialog(false).
 */
public class RequestFailureHandler implements Runnable {

    private final Context context;
    private final GarviVexRequestException exception;
    private final Runnable on_failure;
    /**
     * Null by default, so NETWORK_ERROR and MAINTENANCE_MODE failures fall through to their
     * dialogs unless notifications are suppressed.
     */
    private Runnable connection_error_handler;
    private Runnable not_found_error_handler;
    private boolean suppress_notifications = false;
    /**
     * Silences only the not-found dialog, whereas suppress_notifications silences every dialog.
     */
    private boolean suppress_not_found_notifications = false;
    /**
     * True by default, so a failure normally closes any spinner left open by the request.
     */
    private boolean dismisses_wait_dialog = true;

    public RequestFailureHandler(Context context, GarviVexRequestException exception, Runnable on_failure) {
        this.context = context;
        this.exception = exception;
        this.on_failure = on_failure;
    }

    public void setConnectionErrorHandler(Runnable connection_error_handler) {
        this.connection_error_handler = connection_error_handler;
    }

    public void setNotFoundErrorHandler(Runnable not_found_error_handler) {
        this.not_found_error_handler = not_found_error_handler;
    }

    public void setSuppressNotifications(boolean suppress_notifications) {
        this.suppress_notifications = suppress_notifications;
    }

    public void setSuppressNotFoundNotifications(boolean suppress_not_found_notifications) {
        this.suppress_not_found_notifications = suppress_not_found_notifications;
    }

    public void setDismissesWaitDialog(boolean dismisses_wait_dialog) {
        this.dismisses_wait_dialog = dismisses_wait_dialog;
    }

    @Override
    public void run() {
        if (dismisses_wait_dialog) {
            AppState.getInstance().dismissProgressDialog();
        }

        switch (exception.error_type) {
            case NOT_FOUND:
                // A not-found failure falls back to the connection handler, so a screen that sets
                // only that handler still reacts to missing items.
                Runnable handler = not_found_error_handler != null ? not_found_error_handler : connection_error_handler;
                if (handler != null) {
                    handler.run();
                } else if (!suppress_notifications && !suppress_not_found_notifications) {
                    DialogHandler.showDialog(context, "Not Found", "The requested item could not be found.", "Ok");
                }
                break;
            case NETWORK_ERROR:
            case MAINTENANCE_MODE:
                if (connection_error_handler != null) {
                    connection_error_handler.run();
                } else if (!suppress_notifications) {
                    // Both error types share the connection handler; only the dialog text tells
                    // them apart.
                    if (exception.error_type == GarviVexRequestException.ErrorType.MAINTENANCE_MODE) {
                        DialogHandler.showDialog(context, "Maintenance", "The service is down for maintenance. Please try again later.", "Ok");
                    } else {
                        DialogHandler.showDialog(context, "Network Error", "There was a network connection error. Please wait and try again.", "Ok");
                    }
                }
                break;
            // Every other error type goes to on_failure and never to either error handler. With no
            // runnable and no suppression, the exception's own message is shown.
            default:
                if (on_failure != null) {
                    on_failure.run();
                } else if (!suppress_notifications) {
                    DialogHandler.showDialog(context, "Error", exception.getErrorMessage(), "Ok");
                }
        }
    }
}
