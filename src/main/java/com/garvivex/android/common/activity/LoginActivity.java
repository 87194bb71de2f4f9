/*
 * Signs a user in with email and password, then either routes them on or switches this same screen
 * to a new-password form. login checks the fields, shows a progress dialog and hands the request
 * to connection.makeRequest as a Runnable, and that request's listener calls onLoggedIn.
 * changePassword chains two calls, where the first listener starts the second and the second
 * clears the flag and routes. Every subscription goes into compositeDisposable, which BaseActivity
 * clears when the screen is destroyed.
 */
package com.garvivex.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.User;
import com.garvivex.android.common.model.post.ChangePasswordPostObject;
import com.garvivex.android.common.model.post.EmailPasswordPostObject;
import com.garvivex.android.common.requestlistener.ChangePasswordPOSTRequestListener;
import com.garvivex.android.common.requestlistener.ChangePasswordPUTRequestListener;
import com.garvivex.android.common.requestlistener.LoginRequestListener;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLEditText;
import com.garvivex.android.common.ui.TLTextView;
import com.garvivex.android.common.util.DialogHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Email sign-in: a new API token is authorized with the email and password. A user who must
 * change the password sets a new one here before going on.
 */
public class LoginActivity extends BaseActivity {

    private TLEditText email_field;
    private TLEditText password_field;
    private TLEditText new_password_field;
    /**
     * Both forms live in one layout; onLoggedIn hides the first and shows the second instead of
     * opening another screen.
     */
    private View login_form;
    private View change_password_form;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called again after BaseActivity.onCreate turned the menu entry on, so that this screen
        // has none.
        createCustomActionBar(false);
        enableBackButton();
        setTitle("SIGN IN");

        email_field = findViewById(R.id.login_email);
        password_field = findViewById(R.id.login_password);
        new_password_field = findViewById(R.id.new_password);
        login_form = findViewById(R.id.login_form);
        change_password_form = findViewById(R.id.change_password_form);

        TLButton login_btn = findViewById(R.id.login_btn);
        TLButton change_password_btn = findViewById(R.id.change_password_btn);
        TLTextView create_account_link = findViewById(R.id.create_account_link);

        login_btn.setOnClickListener(view -> login());
        change_password_btn.setOnClickListener(view -> changePassword());
        create_account_link.setOnClickListener(view -> startActivity(
                new Intent(this, NewAccountActivity.class).putExtra("originating_screen", "login")));
    }

    private void login() {
        // The email is trimmed but the password is kept as typed, so spaces in it count.
        String email = email_field.getText().toString().trim();
        String password = password_field.getText().toString();

        // Checked before any dialog or request, so an empty field costs no network call.
        if (email.isEmpty() || password.isEmpty()) {
            DialogHandler.showDialog(this, "Login Failure", "Please enter your email and password", "Ok");
            return;
        }

        hideKeyboard();
        app_state.showProgressDialog("Signing in...");

        LoginRequestListener listener = new LoginRequestListener(this, this::onLoggedIn);
        // Built as a Runnable so makeRequest decides when to send it; the call runs on the io
        // thread and the listener on the main thread, where it can touch views.
        Runnable request = () -> compositeDisposable.add(RetrofitClient.INSTANCE.getInstance(getApplication())
                .create(ServerApi.class)
                .login(new EmailPasswordPostObject(email, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::onRequestSuccess, listener::onRequestFailure));

        // The token is fetched first, and login binds it to the user.
        connection.makeRequest(this, request, true, false);
    }

    /**
     * Reads the user from app_state; with no user stored it routes on as if no change were needed,
     * and routeUser then finishes this screen.
     */
    private void onLoggedIn() {
        User user = app_state.getLoggedInUser();
        if (user != null && user.requires_password_change) {
            setTitle("CHANGE PASSWORD");
            login_form.setVisibility(View.GONE);
            change_password_form.setVisibility(View.VISIBLE);
        } else {
            routeUser(true, "onboarding_general");
        }
    }

    /**
     * Opens a password reset for the user (PUT), then sets the new password (POST).
     */
    private void changePassword() {
        // Not trimmed, so only a truly empty field is rejected; spaces alone pass.
        String new_password = new_password_field.getText().toString();

        if (new_password.isEmpty()) {
            DialogHandler.showDialog(this, "Change Password Failure", "Please enter a new password", "Ok");
            return;
        }

        hideKeyboard();
        // Read once and captured by both callbacks below.
        User user = app_state.getLoggedInUser();
        ServerApi api = RetrofitClient.INSTANCE.getInstance(getApplication()).create(ServerApi.class);

        ChangePasswordPOSTRequestListener post_listener = new ChangePasswordPOSTRequestListener(this, () -> {
            // Clears the flag on the in-memory user object before routing on.
            user.requires_password_change = false;
            routeUser(true, "onboarding_general");
        });

        // The body is built now so the second request can use it when the first one's callback
        // runs.
        ChangePasswordPostObject post_object = new ChangePasswordPostObject();
        post_object.password = new_password;

        // The POST is subscribed inside this callback, so it is sent only when the PUT listener
        // runs it and never in parallel with the PUT.
        ChangePasswordPUTRequestListener put_listener = new ChangePasswordPUTRequestListener(this, () ->
                compositeDisposable.add(api.changePassword(user.email_address, user.id, post_object)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(post_listener::onRequestSuccess, post_listener::onRequestFailure)));

        // The overload without a body is the PUT that the POST above waits on.
        compositeDisposable.add(api.changePassword(user.email_address, user.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(put_listener::onRequestSuccess, put_listener::onRequestFailure));
    }
}
