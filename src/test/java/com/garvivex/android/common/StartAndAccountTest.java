/*
 * Drives the app from launch through routing, onboarding, email sign-in, password change, the
 * new-account screen and the menu. Each test checks the screens started, the saved preferences and
 * the API's records. A saved session is a token from api.signIn stored with an update-onboarding
 * version of 1, which marks the update onboarding as seen. One test stores the token alone so that
 * onboarding counts as new. Each test starts at the screen under test and follows each screen the
 * app starts with next.
 */
package com.garvivex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.garvivex.android.AppTestCase;
import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.activity.OrganizationsActivity;
import com.garvivex.android.common.activity.LearnMoreEventActivity;
import com.garvivex.android.common.activity.LoginActivity;
import com.garvivex.android.common.activity.LoginChoiceActivity;
import com.garvivex.android.common.activity.NewAccountActivity;
import com.garvivex.android.common.activity.OnboardingActivity;
import com.garvivex.android.common.activity.SplashScreen;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.ui.MenuDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, onboarding, email sign-in, new-account and menu jobs, through the API stand-in.
 */
public class StartAndAccountTest extends AppTestCase {

    /**
     * The splash screen decides where to go from the saved token and preferences, so every launch
     * test goes through it.
     */
    private SplashScreen launch() {
        return start(SplashScreen.class, new Intent(app, SplashScreen.class));
    }

    /**
     * Version 1 marks the update onboarding as seen, so a launch routes straight to the user's own
     * screens.
     */
    private void saveSession(String email) {
        preferences().edit().putString("token", api.signIn(email)).putInt("last_update_onboarding_version", 1).commit();
    }

    /**
     * Null when no alert was shown. Otherwise it is the text of the newest alert's message view,
     * whatever that alert is.
     */
    private String dialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startWithoutTokenShowsLaunchOnboardingThenLoginChoice() {
        SplashScreen splash = launch();
        OnboardingActivity onboarding = next(OnboardingActivity.class);
        // Without a token the launch onboarding is chosen and marked as shown, and the splash
        // closes itself.
        assertEquals("onboarding_launch", onboarding.getIntent().getStringExtra("onboarding_key"));
        assertTrue(preferences().getBoolean("onboarding_launch", false));
        assertTrue(splash.isFinishing());

        // A tap anywhere on the onboarding moves on to the login choice.
        onboarding.findViewById(R.id.onboarding_root_view).performClick();
        next(LoginChoiceActivity.class);
    }

    @Test
    public void startWithoutCameraPermissionAsksForItAndGoesOnOnceGranted() {
        // With the camera permission denied, the splash shows its permissions error instead of
        // routing.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        View permissions_error = controller.get().findViewById(R.id.permissionsError);
        assertEquals(View.VISIBLE, permissions_error.getVisibility());

        permissions_error.performClick();
        // Tapping the error asks the system for the permission.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // The system's permission screen grants it and returns to the splash screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result arrives between pause and resume, with request code 1, as when the system's
        // permission screen returns.
        controller.pause();
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        assertEquals(View.GONE, permissions_error.getVisibility());
        next(OnboardingActivity.class);
        // Exactly one routing: nothing more is started once the app's requests have had time to end.
        long settled = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startWithSavedTokenRoutesStaffToOrganizations() {
        saveSession("staff@example.com");
        launch();
        OrganizationsActivity organizations = next(OrganizationsActivity.class);
        // Routing also loaded the signed-in user into AppState.
        assertEquals("staff@example.com", AppState.getInstance().getLoggedInUser().email_address);

        // The menu's check-in opens the organizations again as the one task.
        organizations.showMenu();
        ShadowDialog.getLatestDialog().findViewById(R.id.check_in_option).performClick();
        Intent check_in = shadowOf(app).getNextStartedActivity();
        assertEquals(OrganizationsActivity.class.getName(), check_in.getComponent().getClassName());
        // Clear task with new task makes the organizations screen the only one in a fresh task,
        // and multiple task is set as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, check_in.getFlags());
    }

    @Test
    public void startWithSavedTokenShowsUpdateOnboardingWhenNewThenTheMenu() {
        // No onboarding version is saved, so the update onboarding counts as new for this user.
        preferences().edit().putString("token", api.signIn("buyer@example.com")).commit();
        launch();
        OnboardingActivity onboarding = next(OnboardingActivity.class);
        assertEquals("onboarding_update", onboarding.getIntent().getStringExtra("onboarding_key"));
        // The onboarding carries the screen to open after it, which for a buyer is the ticket
        // list.
        Intent next_intent = onboarding.getIntent().getParcelableExtra("next_intent");
        assertEquals(TicketListActivity.class.getName(), next_intent.getComponent().getClassName());
        // Showing the update onboarding records version 1, so the next launch skips it.
        assertEquals(1, preferences().getInt("last_update_onboarding_version", 0));

        onboarding.findViewById(R.id.got_it_btn).performClick();
        // Got it on the update onboarding opens the menu dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MenuDialog);
    }

    @Test
    public void startWithInvalidTokenDeletesItAndShowsLaunchOnboarding() {
        // A token the API has never issued.
        preferences().edit().putString("token", "no-such-token").commit();
        launch();
        OnboardingActivity onboarding = next(OnboardingActivity.class);
        assertEquals("onboarding_launch", onboarding.getIntent().getStringExtra("onboarding_key"));
        // The rejected token is removed from preferences, so later launches start signed out.
        assertNull(preferences().getString("token", null));
    }

    @Test
    public void deprecatedVersionAsksToUpdateAndLaterGoesOn() {
        // Makes the API report the running version as soon to be unsupported, which the dialog
        // text confirms.
        api.setVersionSupport("2.0", "0.9");
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogMessage().contains("will soon be unsupported"));

        // The negative button leaves the update for later, and the launch goes on to onboarding.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        next(OnboardingActivity.class);
    }

    @Test
    public void emailSignInRoutesThroughGeneralOnboarding() {
        LoginChoiceActivity choice = start(LoginChoiceActivity.class, new Intent(app, LoginChoiceActivity.class));
        choice.findViewById(R.id.login_form_btn).performClick();
        LoginActivity login = next(LoginActivity.class);

        // A correct email and password lead to the general onboarding and save a token the API
        // maps to the staff user.
        signIn(login, "staff@example.com", "staffpass");
        OnboardingActivity onboarding = next(OnboardingActivity.class);
        assertEquals("onboarding_general", onboarding.getIntent().getStringExtra("onboarding_key"));
        assertEquals("u-staff", api.tokenUser(preferences().getString("token", null)));
    }

    @Test
    public void emailSignInRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));

        // An empty password is refused before any request, so the message is there at once without
        // waiting.
        signIn(login, "staff@example.com", "");
        assertEquals("Please enter your email and password", dialogMessage());

        // A wrong password needs the API's answer, hence the wait, and no token is saved.
        signIn(login, "staff@example.com", "wrong");
        waitFor(() -> "Invalid email or password".equals(dialogMessage()));
        assertNull(preferences().getString("token", null));
    }

    @Test
    public void userWhoMustChangePasswordSetsANewOneThenGoesOn() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        signIn(login, "newbie@example.com", "temppass");
        // A user flagged for a password change gets the change form instead of moving on.
        waitFor(() -> login.findViewById(R.id.change_password_form).getVisibility() == View.VISIBLE);

        ((TextView) login.findViewById(R.id.new_password)).setText("brandnew");
        login.findViewById(R.id.change_password_btn).performClick();
        next(OnboardingActivity.class);
        // The API record holds the new password, and its change flag is cleared.
        assertEquals("brandnew", api.user("newbie@example.com").get("password").getAsString());
        assertFalse(api.user("newbie@example.com").get("requires_password_change").getAsBoolean());
    }

    @Test
    public void createAccountLinkOpensTheNewAccountScreen() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The create-account link opens the new-account screen with its account text.
        login.findViewById(R.id.create_account_link).performClick();
        NewAccountActivity new_account = next(NewAccountActivity.class);
        assertTrue(((TextView) new_account.findViewById(R.id.new_account_text)).getText().toString().contains("Create an account"));

        // The close button finishes the new-account screen.
        new_account.findViewById(R.id.dialog_close_btn).performClick();
        assertTrue(new_account.isFinishing());

        // From the login choice it adds the email hint, once, however often it comes back to the front.
        ActivityController<NewAccountActivity> from_choice = Robolectric.buildActivity(NewAccountActivity.class,
                new Intent(app, NewAccountActivity.class).putExtra("originating_screen", "login-choice")).setup();
        // Pausing and resuming makes sure the hint is added only once, not again on each resume.
        from_choice.pause().resume();
        String first_block = ((TextView) from_choice.get().findViewById(R.id.first_text_block)).getText().toString();
        // The block still ends with the original sentence, and " Use the" appears exactly once in
        // it.
        assertTrue(first_block.endsWith("password.") && first_block.indexOf(" Use the") == first_block.lastIndexOf(" Use the"));
    }

    @Test
    public void menuLogOutDestroysTheTokenAndShowsLoginChoice() {
        saveSession("buyer@example.com");
        String token = preferences().getString("token", null);
        launch();
        TicketListActivity tickets = next(TicketListActivity.class);
        // Routing to the ticket list records the buyer branch in preferences.
        assertEquals("buyer", preferences().getString("last_nav_branch", null));

        tickets.showMenu();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.log_out_option).performClick();
        LoginChoiceActivity choice = next(LoginChoiceActivity.class);
        // Logging out invalidates the token at the API and clears the token, the branch and the
        // user locally, then closes the ticket list.
        assertNull(api.tokenUser(token));
        assertNull(preferences().getString("token", null));
        assertNull(preferences().getString("last_nav_branch", null));
        assertNull(AppState.getInstance().getLoggedInUser());
        assertTrue(tickets.isFinishing());
        // With no user the menu offers learn more.
        choice.showMenu();
        // With no signed-in user, the menu shows learn more.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.learn_more_option).getVisibility());
    }

    @Test
    public void menuLearnMoreOpensItsScreenForAUserWhoCannotCheckIn() {
        saveSession("buyer@example.com");
        launch();
        TicketListActivity tickets = next(TicketListActivity.class);

        tickets.showMenu();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        // A buyer cannot check in, so the check-in item is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.check_in_option).getVisibility());
        menu.findViewById(R.id.learn_more_option).performClick();
        next(LearnMoreEventActivity.class);
        // Opening learn more records it as the last branch in AppState.
        assertEquals(Constants.AppBranch.learn_more, AppState.getInstance().last_branch);
    }

    /**
     * Fills both fields and presses the login button, passing empty strings as they are.
     */
    private void signIn(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }
}
