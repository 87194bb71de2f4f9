/*
 * Checks how GarviVexRequestException picks an error type from the failure it wraps, and how
 * RequestFailureHandler acts on each type. The http helper builds the exception from a Retrofit
 * error response, so the status and the JSON body can vary independently. The second test records
 * in a list which callbacks run, and reads Robolectric's latest alert dialog to tell whether a
 * dialog was shown.
 */
package com.garvivex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.services.GarviVexRequestException.ErrorType;
import com.garvivex.android.common.services.RequestFailureHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * How a failed request is classified, and where RequestFailureHandler sends each kind.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestFailureRulesTest {

    /**
     * Wraps a Retrofit HttpException carrying this status and body, shaped like a failed call's
     * result.
     */
    private static GarviVexRequestException http(int status, String body) {
        return new GarviVexRequestException(new HttpException(
                Response.error(status, ResponseBody.create(MediaType.parse("application/json"), body))));
    }

    /**
     * A well-formed error body with its own code and message, reused to show when the status
     * overrides it.
     */
    private static final String ERROR_BODY = "{\"error\":{\"code\":\"TICKET_REFUNDED\",\"message\":\"Refunded.\",\"status\":\"400\"}}";

    @Test
    public void errorTypeComesFromStatusThenBodyThenCause() {
        // A 503 wins over the body: the type is maintenance, and the body is not parsed into
        // tl_error.
        GarviVexRequestException maintenance = http(503, ERROR_BODY);
        assertEquals(ErrorType.MAINTENANCE_MODE, maintenance.error_type);
        assertNull(maintenance.tl_error);
        // A 404 likewise gives NOT_FOUND whatever the body says.
        assertEquals(ErrorType.NOT_FOUND, http(404, ERROR_BODY).error_type);
        // A non-JSON body still yields maintenance with 503, since the status alone decides.
        assertEquals(ErrorType.MAINTENANCE_MODE, http(503, "<html>Down for maintenance</html>").error_type);

        // For 400 the body decides: its code is kept in tl_error, and its message becomes the
        // error message.
        GarviVexRequestException refused = http(400, ERROR_BODY);
        assertEquals(ErrorType.GARVIVEX_ERROR, refused.error_type);
        assertEquals("TICKET_REFUNDED", refused.tl_error.code);
        assertEquals("Refunded.", refused.getErrorMessage());

        // With no HTTP response the cause decides: an IOException is a network error, and its
        // message passes through.
        GarviVexRequestException offline = new GarviVexRequestException(new IOException("unreachable"));
        assertEquals(ErrorType.NETWORK_ERROR, offline.error_type);
        assertEquals("unreachable", offline.getErrorMessage());

        // An unrelated cause, here IllegalStateException, gives SERVER_ERROR.
        assertEquals(ErrorType.SERVER_ERROR, new GarviVexRequestException(new IllegalStateException()).error_type);
    }

    @Test
    public void failureHandlerSendsEachKindToItsHandlerAndOtherwiseShowsADialog() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // AppState's context is pointed at this activity before any handler or progress dialog
        // runs.
        AppState.getInstance().context = activity;
        List<String> ran = new ArrayList<>();

        // A network error with a connection handler set runs that handler instead of the failure
        // callback.
        RequestFailureHandler offline = new RequestFailureHandler(activity, new GarviVexRequestException(new IOException()), () -> ran.add("failure"));
        offline.setConnectionErrorHandler(() -> ran.add("connection"));
        offline.run();

        // With both handlers set, a 404 picks the not-found one.
        RequestFailureHandler missing = new RequestFailureHandler(activity, http(404, "{}"), () -> ran.add("failure"));
        missing.setConnectionErrorHandler(() -> ran.add("connection"));
        missing.setNotFoundErrorHandler(() -> ran.add("not found"));
        missing.run();

        // With no specific handler, a refused request runs the general failure callback. None of
        // the three handled cases shows a dialog.
        new RequestFailureHandler(activity, http(400, ERROR_BODY), () -> ran.add("failure")).run();
        assertEquals(List.of("connection", "not found", "failure"), ran);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A null callback with notifications suppressed leaves no dialog, even for maintenance
        // mode.
        RequestFailureHandler suppressed = new RequestFailureHandler(activity, http(503, "{}"), null);
        suppressed.setSuppressNotifications(true);
        suppressed.run();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppState.getInstance().showProgressDialog("Loading...");
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With dismissal turned off the progress dialog stays up, and the handler's own alert
        // appears over it as the newer dialog.
        RequestFailureHandler background = new RequestFailureHandler(activity, http(400, ERROR_BODY), null);
        background.setDismissesWaitDialog(false);
        background.run();
        assertTrue(progress.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != progress);

        // With default settings, a handler dismisses the progress dialog left showing above.
        new RequestFailureHandler(activity, new GarviVexRequestException(new IOException()), null).run();
        assertFalse(progress.isShowing());
    }
}
