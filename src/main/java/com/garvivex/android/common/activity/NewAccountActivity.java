/*
 * Tells the user to create an account on the web first, with a tappable link text and a close
 * button that finishes the screen. The link target comes from app_state.getAccountSignupLink(),
 * used both in the HTML shown and in the click handler that opens the browser. On each resume,
 * when the screen was opened from the login-choice screen, a sentence pointing to email sign-in is
 * appended once to the first text block.
 */
package com.garvivex.android.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLTextView;

/**
 * Activity for informing the user that they need to create an account before they do anything.
 */
public class NewAccountActivity extends BaseActivity {

    /**
     * Kept as a field because onResume appends to it after onCreate has found it.
     */
    TLTextView first_block_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, since window features must be set before the content
        // view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        TLTextView new_account_text = (TLTextView) this.findViewById(R.id.new_account_text);
        first_block_text = (TLTextView) this.findViewById(R.id.first_text_block);

        String account_creation_link = app_state.getAccountSignupLink();

        // Html.fromHtml renders the anchor as styled text; the view's own click listener below is
        // what opens the signup link.
        new_account_text.setText(Html.fromHtml("<a href=\"" + account_creation_link + "\">Create an account</a> on the web first. Once you've set up your event, come back here to check-in event goers."));

        new_account_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app_state.getAccountSignupLink())));
            }
        });

        TLButton close_btn = (TLButton) this.findViewById(R.id.dialog_close_btn);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewAccountActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        String originating_screen = getIntent().getStringExtra("originating_screen");

        // Added once: the screen resumes again after the browser opened from the link.
        String email_hint = " Use the \"Sign in with email\" option to enter the password.";
        // The endsWith check keeps the hint from being added again on later resumes; the starting
        // intent must carry the originating_screen extra.
        if (originating_screen.contentEquals("login-choice") && !first_block_text.getText().toString().endsWith(email_hint)) {
            first_block_text.setText(first_block_text.getText() + email_hint);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_new_account;
    }
}
