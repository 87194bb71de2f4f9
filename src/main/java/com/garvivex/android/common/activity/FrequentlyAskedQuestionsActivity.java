/*
 * Shows the FAQ layout with a back arrow; BaseActivity.onCreate sets the layout from
 * getLayoutResourceId before the title and back button here are applied.
 */
package com.garvivex.android.common.activity;

import android.os.Bundle;

import com.garvivex.android.checkinapp.R;

/**
 * Answers to the common questions about selfie tickets.
 */
public class FrequentlyAskedQuestionsActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_faq;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("FAQ");
        enableBackButton();
    }
}
