/*
 * Shows the sign-in choice screen and drives a Twitter sign-in that ends in a server login. A tap
 * builds a Twitter client from the consumer key and secret resources, fetches a request token on a
 * new thread and opens the browser at its authentication page. The callback link returns through
 * onNewIntent, where the verifier is exchanged for an access token in an AsyncTask, and the token
 * and secret are stored as preferences. startSocialLogin then looks up the server-side social
 * connection, and on success doSocialAuth posts a login request and routes the user to general
 * onboarding. The access-token step reads the client and request token left by the first step.
 */
package com.garvivex.android.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.SocialConnection;
import com.garvivex.android.common.model.post.SocialAuthenticatePOSTObject;
import com.garvivex.android.common.requestlistener.AuthenticateSocialRequestListener;
import com.garvivex.android.common.requestlistener.SocialConnectionRequestListener;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.util.CheckNetworkUtil;
import com.garvivex.android.common.util.DialogHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class LoginChoiceActivity extends BaseActivity {

    /**
     * Static, so the client created on a tap is shared by every instance of this activity;
     * OAuthAccessTokenTask uses it after the browser returns.
     */
    private static Twitter twitter;
    /**
     * Written by OAuthAccessTokenTask in the background and read in its onPostExecute to save the
     * token and derive the user id.
     */
    private AccessToken twitter_access_token;
    /**
     * Obtained before the browser opens; the same token must be passed back with the verifier to
     * get the access token.
     */
    private RequestToken twitter_request_token;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_login_choice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createCustomActionBar(false);

        setTitle("SIGN IN");

        // The level string resource is copied into the shared app state on each create.
        String level = getResources().getString(R.string.level);
        app_state.setLevel(level);

        TLButton login_form_btn = findViewById(R.id.login_form_btn);
        TLButton login_twitter_btn = findViewById(R.id.login_twitter_btn);
        TLButton signup_btn = findViewById(R.id.signup_btn);
        TLButton learnMore = findViewById(R.id.learnMore);

        login_form_btn.setOnClickListener(view -> startActivity(new Intent(this, LoginActivity.class)));
        login_twitter_btn.setOnClickListener(view -> onTwitterLoginClick());
        signup_btn.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example"))));
        learnMore.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/account-update-guide/"))));
    }

    /**
     * Does not call super, so this screen is not finished; the home launcher is started on top of
     * it instead.
     */
    @Override
    public void onBackPressed() {

        //Send to home screen on back button
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Points the shared app state's context at this screen each time it comes to the
        // foreground.
        app_state.context = this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Set here too because onNewIntent runs before onResume when the browser callback brings
        // this screen back.
        app_state.context = this;

        //If this intent was caused by the Twitter authentication view, retrieve the results and continue with login
        checkForTwitterLoginResponse(intent);
    }

    /**
     * The request-token call is a blocking network call, so it runs on a new thread; the method
     * stops early, with a dialog, when no network is active.
     */
    private void onTwitterLoginClick() {

        if (!isSocialNetworkConnectionAvailable()) {
            return;
        }

        // The dialog stays up through the browser round trip; each failure branch below dismisses
        // it.
        app_state.showProgressDialog("Signing in...");

        //Clear any existing logged-in Twitter user
        if (app_state.getTwitterLoggedIn()) {
            // Clearing the keys and the flag lets checkForTwitterLoginResponse accept the new
            // callback, since it ignores callbacks while the flag is set.
            app_state.setPreference("TWITTER_OAUTH_TOKEN_KEY", null);
            app_state.setPreference("TWITTER_OAUTH_SECRET_KEY", null);
            app_state.setTwitterLoggedIn(false);
        }

        //Create twitter object
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(getResources().getString(R.string.twitter_api_key));
        builder.setOAuthConsumerSecret(getResources().getString(R.string.twitter_api_secret));

        final Configuration configuration = builder.build();
        final TwitterFactory factory = new TwitterFactory(configuration);
        twitter = factory.getInstance();

        //Begin Twitter authentication
        new Thread(() -> {

                    try {
                        // This callback string must match the prefix checked in
                        // checkForTwitterLoginResponse, or the return from the browser is ignored.
                        twitter_request_token = twitter.getOAuthRequestToken("oauth://twittercallback.example");

                        //Send to authentication page
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitter_request_token.getAuthenticationURL())));
                    } catch (TwitterException e) {
                        // Called on the background thread; only the error dialog is posted to the
                        // UI thread.
                        app_state.dismissProgressDialog();

                        if (e.isCausedByNetworkIssue()) {
                            runOnUiThread(() -> DialogHandler.showDialog(LoginChoiceActivity.this, "Network Error", "There was a network connection error. Please wait and try again.", "Ok"));
                        } else {
                            // Other errors are only printed; the progress dialog is already gone
                            // and the user sees no message.
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    /**
     * Returns true when a network is active; otherwise dismisses any progress dialog and shows the
     * network error dialog, so callers just return on false.
     */
    private boolean isSocialNetworkConnectionAvailable() {
        if (!CheckNetworkUtil.INSTANCE.isNetworkActive(getApplication())) {
            app_state.dismissProgressDialog();
            DialogHandler.showDialog(this, "Network Error", "There was a network connection error. Please wait and try again.", "Ok");
            return false;
        } else {
            return true;
        }
    }

    private void checkForTwitterLoginResponse(Intent intent) {
        // Skipped once a Twitter login is flagged, so a repeated callback intent does not exchange
        // the verifier twice.
        if (!app_state.getTwitterLoggedIn()) {

            Uri uri = intent.getData();

            //If returning from Twitter auth screen, resume login process
            if (uri != null && uri.toString().startsWith("oauth://twittercallback.example")) {

                String oauth_verifier = uri.getQueryParameter("oauth_verifier");
                // The callback carries a denied parameter when the user refuses access; the
                // verifier is then not used.
                String denied = uri.getQueryParameter("denied");

                if (denied != null) {
                    app_state.dismissProgressDialog();

                    DialogHandler.showDialog(this, "Failure", "You must authenticate and grant rights access on Twitter to login", "Ok");
                    return;
                }

                // The token exchange is a blocking network call, so it runs in the task's
                // background thread.
                new OAuthAccessTokenTask().execute(oauth_verifier);
            }
        }
    }

    /**
     * Returns the failure as its result instead of throwing, so onPostExecute on the UI thread
     * chooses between logging the error and continuing the login.
     */
    private class OAuthAccessTokenTask extends AsyncTask<String, Void, Exception> {

        @Override
        protected Exception doInBackground(String... strings) {

            try {
                // strings[0] is the verifier passed to execute; the result goes to the outer field
                // for onPostExecute.
                LoginChoiceActivity.this.twitter_access_token = twitter.getOAuthAccessToken(twitter_request_token, strings[0]);
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {

            // On failure only the dialog is dismissed and the error is logged; nothing is shown to
            // the user.
            if (e != null) {
                app_state.dismissProgressDialog();

                Log.e("Twitter Login Error", "> " + e.getMessage());
            } else {
                try {
                    //Save access token
                    app_state.setPreference("TWITTER_OAUTH_TOKEN_KEY", twitter_access_token.getToken());
                    app_state.setPreference("TWITTER_OAUTH_SECRET_KEY", twitter_access_token.getTokenSecret());
                    // Setting the flag makes checkForTwitterLoginResponse ignore later callback
                    // intents.
                    app_state.setTwitterLoggedIn(true);

                    //Get user id
                    String uid = String.valueOf(twitter_access_token.getUserId());

                    //Continue login
                    startSocialLogin("twitter", uid);

                } catch (Exception ex) {
                    app_state.dismissProgressDialog();

                    Log.e("Twitter Login Error", "> " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the server-side connection for the network name and id; the listener gets two
     * follow-ups, doSocialAuth on success and the cleanup runnable on failure.
     */
    private void startSocialLogin(final String social_network, final String social_id) {

        Runnable complete_on_all_success_method = this::doSocialAuth;

        // Clearing the keys and flag on failure lets the next tap start a fresh Twitter sign-in
        // and lets its callback through.
        Runnable complete_on_all_failure_method = () -> {
            app_state.dismissProgressDialog();

            if (social_network.contentEquals("twitter")) {
                app_state.setPreference("TWITTER_OAUTH_TOKEN_KEY", null);
                app_state.setPreference("TWITTER_OAUTH_SECRET_KEY", null);
                app_state.setTwitterLoggedIn(false);
            }
        };

        SocialConnectionRequestListener get_social_connection_request_listener = new SocialConnectionRequestListener(this, complete_on_all_success_method, complete_on_all_failure_method);

        Runnable request_method = () -> {

            ServerApi apiService = RetrofitClient.INSTANCE.getInstance(getApplication()).create(ServerApi.class);

            // Subscribed on the io scheduler and observed on the main thread, so the listener's
            // callbacks run on the UI thread.
            Disposable disposable = apiService.getSocialConnection(social_network, social_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(get_social_connection_request_listener::onRequestSuccess, get_social_connection_request_listener::onRequestFailure);

            // Kept in compositeDisposable with the activity's other subscriptions so it can be
            // disposed with them.
            compositeDisposable.add(disposable);
        };

        // The lookup only starts when connection.makeRequest runs request_method.
        connection.makeRequest(this, request_method, false, false);
    }

    /**
     * Reads the social connection from app state rather than from a parameter; it runs as the
     * success follow-up of startSocialLogin.
     */
    private void doSocialAuth() {

        // On successful authentication the user is routed with the onboarding_general key.
        AuthenticateSocialRequestListener social_auth_request_listener = new AuthenticateSocialRequestListener(this, () -> routeUser(true, "onboarding_general"));

        Runnable request_method = () -> {
            SocialAuthenticatePOSTObject post_object = new SocialAuthenticatePOSTObject();

            SocialConnection social_connection = app_state.getSocialConnection();

            post_object.service = social_connection.type;
            post_object.social_connection_id = social_connection.id;
            // The action is fixed to login on this screen.
            post_object.action_to_perform = "login";

            ServerApi apiService = RetrofitClient.INSTANCE.getInstance(getApplication()).create(ServerApi.class);

            Disposable disposable = apiService.authenticateSocialConnection(post_object)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(social_auth_request_listener::onRequestSuccess, social_auth_request_listener::onRequestFailure);

            compositeDisposable.add(disposable);
        };

        connection.makeRequest(this, request_method, false, false);
    }
}
