/*
 * Shows one onboarding page chosen by the onboarding_key extra, then forwards to the intent held
 * in the next_intent extra. The launch key shows a full-screen page without a title that any tap
 * dismisses; the general and update keys show titled pages and store the current update_version in
 * app state. The launch and general keys also mark themselves as viewed, and any other key
 * forwards at once. Back presses do nothing here.
 */
package com.garvivex.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.ui.TLButton;

public class OnboardingActivity extends BaseActivity {

    /**
     * Read from extras before super.onCreate, since the launch key decides whether the title bar
     * is removed.
     */
    private String onboarding_key;
    private Intent next_intent;
    private ViewGroup root_view;
    private TLButton got_it_btn;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_onboarding;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The starting intent must carry both extras; the key is compared before super.onCreate.
        next_intent = getIntent().getExtras().getParcelable("next_intent");
        onboarding_key = getIntent().getExtras().getString("onboarding_key");

        // The title feature must be dropped before super.onCreate adds the content, which is why
        // the key is read this early.
        if(onboarding_key.equals("onboarding_launch")) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);

        root_view = (ViewGroup) findViewById(R.id.onboarding_root_view);

        if(onboarding_key.equals("onboarding_launch")) {
            // Marked viewed as soon as the page is shown, not when it is dismissed.
            app_state.setOnboardingViewed("onboarding_launch");

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the explicit MATCH_PARENT params below are what make it
            // fill root_view.
            View onboarding_layout = layoutInflater.inflate(R.layout.launch_onboarding_layout, null);

            ViewGroup.LayoutParams onboarding_layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            onboarding_layout.setLayoutParams(onboarding_layout_params);

            root_view.addView(onboarding_layout);

            // The root view takes the tap, so a tap anywhere on the page moves on.
            root_view.setClickable(true);
            root_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToNextScreen();
                }
            });
        }
        else {

            // Stored by both the general and update pages, so after either one the update page
            // counts as seen for this update_version.
            int update_version = getResources().getInteger(R.integer.update_version);

            if (onboarding_key.equals("onboarding_general")) {

                setTitle("WELCOME");

                app_state.setOnboardingViewed("onboarding_general");
                app_state.setLastUpdateOnboardingVersion(update_version);

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View onboarding_layout = layoutInflater.inflate(R.layout.general_onboarding_layout, null);

                ViewGroup.LayoutParams onboarding_layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                onboarding_layout.setLayoutParams(onboarding_layout_params);

                root_view.addView(onboarding_layout);
            } else if (onboarding_key.equals("onboarding_update")) {

                setTitle("UPDATES");

                app_state.setLastUpdateOnboardingVersion(update_version);

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View onboarding_layout = layoutInflater.inflate(R.layout.update_onboarding_layout, null);

                ViewGroup.LayoutParams onboarding_layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                onboarding_layout.setLayoutParams(onboarding_layout_params);

                got_it_btn = (TLButton) onboarding_layout.findViewById(R.id.got_it_btn);

                got_it_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button calls showMenu rather than goToNextScreen, so next_intent is
                        // not started from this page.
                        showMenu();
                    }
                });

                root_view.addView(onboarding_layout);
            }
            else {
                // An unknown key shows nothing and forwards to the next screen at once.
                goToNextScreen();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        app_state.context = this;
    }

    private void goToNextScreen() {
        // finish removes this page so back from the next screen does not return to it.
        startActivity(next_intent);
        finish();
    }

    /**
     * Left empty, so back neither finishes this screen nor leaves it.
     */
    @Override
    public void onBackPressed() {

    }
}
