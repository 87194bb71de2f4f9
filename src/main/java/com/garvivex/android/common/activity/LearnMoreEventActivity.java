package com.garvivex.android.common.activity;

import android.os.Bundle;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.services.Constants;

/**
 * Tells a ticket holder without check-in rights how to set up an event; the menu's "learn more".
 */
public class LearnMoreEventActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_learn_more;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("LEARN MORE");
    }

    @Override
    protected void onResume() {
        super.onResume();

        app_state.last_branch = Constants.AppBranch.learn_more;
    }
}
