/*
 * Walks Twitter sign-in. Pressing the button makes the login choice fetch a request token and open
 * a browser view intent carrying it. The test approves that token for a Twitter account, then
 * sends the oauth callback with token and verifier as a new intent to the same screen. The screen
 * exchanges them and signs in with the API. The shared Twitter server is reset, and twitter4j is
 * pointed at it, before each test.
 */
package com.garvivex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.garvivex.android.AppTestCase;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.LoginChoiceActivity;
import com.garvivex.android.common.activity.OnboardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.twitter.TwitterStandIn;

/**
 * Twitter sign-in: request token, the browser's authorization, the callback, the access token,
 * then the API's social connection and social login.
 */
public class TwitterSignInTest extends AppTestCase {

    /**
     * One shared instance across tests, which is why each test resets it first.
     */
    private final TwitterStandIn twitter = TwitterStandIn.shared();

    @Before
    public void pointTwitter4jAtTheStandIn() {
        // Reset before configuring, so no token from an earlier test carries over.
        twitter.reset();
        twitter.configureTwitter4j();
    }

    /**
     * Presses the Twitter button, authorizes the request token for that Twitter account (as in
     * the API stand-in's social connections) as the browser page would, and hands the callback
     * back to the screen.
     */
    private LoginChoiceActivity signInWithTwitter(String twitter_user_id, String screen_name) {
        ActivityController<LoginChoiceActivity> controller = Robolectric.buildActivity(LoginChoiceActivity.class).setup();
        controller.get().findViewById(R.id.login_twitter_btn).performClick();

        Intent[] browser = new Intent[1];
        // The request token comes back in the background, so this waits for the browser intent. It
        // is kept in a one-element array the lambda can assign.
        waitFor(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        String request_token = browser[0].getData().getQueryParameter("oauth_token");
        // Approval returns the verifier the callback URL must carry.
        String verifier = twitter.approve(request_token, twitter_user_id, screen_name);

        // The callback reaches the running screen as a new intent rather than starting a fresh
        // one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "oauth://twittercallback.example?oauth_token=" + request_token + "&oauth_verifier=" + verifier)));
        return controller.get();
    }

    @Test
    public void linkedTwitterAccountSignsInAndShowsGeneralOnboarding() {
        signInWithTwitter("1001", "bea_buyer");

        OnboardingActivity onboarding = next(OnboardingActivity.class);
        assertEquals("onboarding_general", onboarding.getIntent().getStringExtra("onboarding_key"));
        // Account 1001 is linked to the buyer, whose API token and email are now saved.
        assertEquals("u-buyer", api.tokenUser(preferences().getString("token", null)));
        assertEquals("buyer@example.com", preferences().getString("user_email_address", null));
    }

    @Test
    public void twitterAccountWithoutAUserIsRefusedAndItsTokenCleared() {
        signInWithTwitter("2002", "no_body");

        // Waits past any progress dialog for the error alert itself.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals("There is no Garvivex user associated with the twitter account for nobody@example.com.", message);
        // Both the Twitter token and the API token are cleared, and no screen is started.
        assertNull(preferences().getString("TWITTER_OAUTH_TOKEN_KEY", null));
        assertNull(preferences().getString("token", null));
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }
}
