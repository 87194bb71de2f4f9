/*
 * Runs the app end to end from a plain main method. JUnit runs the nested Host test under
 * Robolectric, and AppTestCase's setup resets the test API and the app singletons first. Host then
 * walks the splash, onboarding, login choice and login screens, printing each one. Each step waits
 * for the app to start the next activity and checks its class before building it, so the clicks
 * must come in this order. Any failure is printed and becomes exit code 1.
 */
package com.garvivex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garvivex.android.common.activity.LoginActivity;
import com.garvivex.android.common.activity.LoginChoiceActivity;
import com.garvivex.android.common.activity.OnboardingActivity;
import com.garvivex.android.common.activity.SplashScreen;
import com.garvivex.android.checkinapp.R;

import org.junit.Test;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app's launcher screen (SplashScreen) under Robolectric,
 * its host here, against the API and Twitter stand-ins, goes through the launch onboarding to the
 * sign-in screens, signs in the demo check-in user and prints each screen it reaches.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        RunNotifier notifier = new RunNotifier();
        // A one-element array lets the anonymous listener set the flag, since a captured local
        // must be effectively final.
        boolean[] failed = {false};
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failed[0] = true;
                System.out.println("The app stopped: " + failure.getTrace());
            }
        });
        // Running Host through RobolectricTestRunner gives it the sandboxed Android runtime and
        // the @Before setup of AppTestCase, and results arrive only through the notifier.
        new RobolectricTestRunner(Host.class).run(notifier);
        // The exit status is 1 if any test failure was reported and 0 otherwise.
        System.exit(failed[0] ? 1 : 0);
    }

    public static class Host extends AppTestCase {

        @Test
        public void run() {
            // Configures twitter4j through TwitterStandIn before the first screen starts.
            standin.twitter.TwitterStandIn.shared().configureTwitter4j();

            SplashScreen splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
            print(splash);
            OnboardingActivity onboarding = next(OnboardingActivity.class);
            print(onboarding);
            // A click on the onboarding root view moves on to the login choice screen.
            onboarding.findViewById(R.id.onboarding_root_view).performClick();
            LoginChoiceActivity choice = next(LoginChoiceActivity.class);
            print(choice);
            choice.findViewById(R.id.login_form_btn).performClick();
            LoginActivity login = next(LoginActivity.class);
            print(login);
            ((TextView) login.findViewById(R.id.login_email)).setText(ApiStandInDemo.STAFF_EMAIL);
            ((TextView) login.findViewById(R.id.login_password)).setText(ApiStandInDemo.STAFF_PASSWORD);
            login.findViewById(R.id.login_btn).performClick();
            // Unlike next(), this only records the intent started after sign-in, without checking
            // its class or building it, so whichever screen follows is reported rather than
            // asserted.
            Intent[] started = new Intent[1];
            waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            System.out.println("Signed in as " + ApiStandInDemo.STAFF_EMAIL + "; next screen: "
                    + started[0].getComponent().getShortClassName() + describe(started[0]));
        }

        private static void print(Activity activity) {
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        }

        private static String describe(Intent intent) {
            Bundle extras = intent.getExtras();
            // Appends the onboarding_key extra in parentheses when it is present, so a key "x"
            // gives " (x)". With no extras or no such key, the suffix is empty.
            return extras == null || extras.getString("onboarding_key") == null ? "" : " (" + extras.getString("onboarding_key") + ")";
        }
    }

    /** The stand-in's seeded demo account. */
    private static class ApiStandInDemo {
        static final String STAFF_EMAIL = "staff@example.com";
        static final String STAFF_PASSWORD = "staffpass";
    }
}
