/*
 * Gates app start on two checks and then routes the user: camera permission, and a server version
 * check followed by an optional token login. Each side sets its flag, permissions_checked or
 * version_checked, and calls checkContinue, which routes only once both are true: to auto-login
 * routing when the stored token loaded a user, otherwise to launch onboarding. The version check
 * may show an upgrade dialog first, and a failed version request still goes on to the token check.
 * onResume rechecks the permission each time, so returning from the system dialog completes the
 * permission side.
 */
package com.garvivex.android.common.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvivex.android.buyerapp.model.VersionCheckResponse;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.User;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.util.DialogHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SplashScreen extends BaseActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private TextView permissions_error;

    private boolean is_deprecated = false;
    private boolean is_unsupported = false;
    /**
     * permissions_checked and version_checked are the two gates of checkContinue; version_checked
     * is set only once the token step finishes, not right after the version response.
     */
    private boolean permissions_checked = false;
    /**
     * True only after the stored token loaded a user; selects auto-login routing over launch
     * onboarding.
     */
    private boolean is_logged_in = false;
    private boolean version_checked = false;

    private class VersionCheckRequestListener implements RequestListener<VersionCheckResponse> {

        @Override
        public void onRequestFailure(Throwable t) {
            // A failed version request is not fatal: both the error handler and the
            // connection-error handler continue to the token check, with notifications suppressed.
            RequestFailureHandler handler = new RequestFailureHandler(SplashScreen.this, new GarviVexRequestException(t), () -> checkForToken());

            handler.setConnectionErrorHandler(new Runnable() {
                @Override
                public void run() {
                    checkForToken();
                }
            });

            handler.setSuppressNotifications(true);

            handler.run();
        }

        @Override
        public void onRequestSuccess(VersionCheckResponse response) {
            is_deprecated = response.is_deprecated;
            is_unsupported = response.is_unsupported;

            // A deprecated build gets a message and a cancel button; an unsupported one gets
            // neither, with the message left empty.
            if (is_deprecated || is_unsupported) {
                String message = "";

                boolean has_cancel_button = false;

                if (response.is_deprecated) {
                    has_cancel_button = true;
                    message = "This version of the Acme App will soon be unsupported. Please download the latest version.";
                }

                Runnable go_to_play_store_method = new Runnable() {
                    @Override
                    public void run() {
                        // The store address comes from the app_store_address string resource.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_store_address))));
                    }
                };

                Runnable check_for_token_method = new Runnable() {
                    @Override
                    public void run() {
                        checkForToken();
                    }
                };

                DialogHandler.showVersionDialog(SplashScreen.this, message, has_cancel_button, go_to_play_store_method, check_for_token_method);
            } else {
                checkForToken();
            }
        }
    }

    /**
     * Wraps a success follow-up; on failure the stored token and user are cleared and routing goes
     * as logged out, while a connection error still runs the follow-up.
     */
    public class LoggedInUserRequestListener implements RequestListener<User> {

        private Runnable on_complete_method;

        public LoggedInUserRequestListener(Runnable on_complete_method) {
            this.on_complete_method = on_complete_method;
        }

        @Override
        public void onRequestFailure(Throwable t) {
            // Dropping the token means the next start skips the user request; version_checked is
            // set here because this path does not run the follow-up.
            RequestFailureHandler handler = new RequestFailureHandler(SplashScreen.this, new GarviVexRequestException(t), () -> {
                app_state.deletePreference("token");
                app_state.setLoggedInUser(null);

                version_checked = true;

                checkContinue();
            });

            handler.setConnectionErrorHandler(() -> on_complete_method.run());

            handler.setSuppressNotifications(true);

            handler.run();
        }

        @Override
        public void onRequestSuccess(User data) {
            // The email is saved as a preference alongside the user object before the follow-up
            // runs.
            app_state.setPreference("user_email_address", data.email_address);
            app_state.setLoggedInUser(data);

            on_complete_method.run();
        }
    }

    /**
     * Passed to connection.makeRequest with the user request; it closes the version gate without
     * marking the user logged in.
     */
    public class AutoLoginFail implements Runnable {

        @Override
        public void run() {

            version_checked = true;

            checkContinue();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_splash_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, since window features must be set before the content
        // view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        permissions_error = (TextView) findViewById(R.id.permissionsError);

        permissions_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkForPermissions();
            }
        });

        // Only the version side starts here; the permission side starts in onResume, which follows
        // onCreate.
        checkForVersion();
    }

    /**
     * Overridden empty so this screen gets no custom action bar.
     */
    @Override
    protected void createCustomActionBar() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a permission granted in the system dialog or in settings is
        // picked up on return.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissions_error.setVisibility(View.GONE);
            permissions_checked = true;

            checkContinue();
        } else {
            permissions_error.setVisibility(View.VISIBLE);
        }
    }

    private void checkForPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissions_checked = true;

            checkContinue();
        } else {
            // The answer arrives in onRequestPermissionsResult, and the resume that follows
            // rechecks the permission.
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The resume that follows the system dialog marks permissions_checked and
                    // continues, so the start routes once, after the version check that is running.
                    permissions_error.setVisibility(View.GONE);
                } else {
                    // A denial leaves the error text visible; tapping it asks again.
                    permissions_error.setVisibility(View.VISIBLE);
                }
        }
    }

    private void checkContinue() {
        // Called from both sides, possibly more than once; for example, if the version and token
        // steps finish first, version_checked is true but nothing routes until onResume finds the
        // permission granted.
        if (permissions_checked && version_checked) {
            if (is_logged_in) {
                routeUserForAutoLogin();
            } else {
                routeUser(true, "onboarding_launch");
            }
        }
    }

    private void checkForVersion() {

        // Wrapped in a runnable so connection.makeRequest decides when the request runs.
        Runnable request_method = () -> {

            VersionCheckRequestListener request_listener = new VersionCheckRequestListener();

            ServerApi apiService = RetrofitClient.INSTANCE.getInstance(getApplication()).create(ServerApi.class);

            apiService.checkVersion()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(request_listener::onRequestSuccess, request_listener::onRequestFailure);
        };

        connection.makeRequest(this, request_method, false, false);
    }

    private boolean checkForToken() {

        // An empty token is treated the same as none.
        String token = app_state.getToken();

        //If token exists
        if (token != null && !token.isEmpty()) {
            LoggedInUserRequestListener logged_in_user_request_listener = new LoggedInUserRequestListener(() -> {
                version_checked = true;

                is_logged_in = true;

                checkContinue();
            });

            Runnable lock_app_method = new AutoLoginFail();

            Runnable request_method = () -> {

                ServerApi apiService = RetrofitClient.INSTANCE.getInstance(getApplication()).create(ServerApi.class);

                apiService.getLoggedInUser()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(logged_in_user_request_listener::onRequestSuccess, logged_in_user_request_listener::onRequestFailure);
            };

            // Unlike the other requests, this call also passes AutoLoginFail and sets the first
            // flag to true.
            connection.makeRequest(this, request_method, lock_app_method, true, false);

            return true;
        } else {
            // Without a token there is no user request, so the version gate closes at once and
            // routing goes to launch onboarding once permission is in.
            version_checked = true;

            checkContinue();

            return false;
        }
    }
}
