package com.garvivex.android.common.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.activity.OrganizationsActivity;
import com.garvivex.android.common.model.User;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.Connection;
import com.garvivex.android.common.ui.MenuDialog;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of every screen: sets the layout from getLayoutResourceId() (0 means none), keeps
 * app_state.context on the screen in front, builds the action bar with its menu entry, and holds
 * the routing, menu and log-out shared by the screens.
 */
public class BaseActivity extends Activity {

    private static final int MENU_ITEM_ID = 1;

    protected AppState app_state = AppState.getInstance();
    protected Connection connection = Connection.getInstance();
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();
    protected BroadcastReceiver kill_receiver;

    private boolean show_menu_button = false;

    /**
     * Finishes the screen on the "kill" broadcast (type text/plain) that log-out sends.
     */
    public class KillReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    protected int getLayoutResourceId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app_state.context = this;
        if (app_state.api_base == null) {
            app_state.setLevel(getString(R.string.level));
        }
        if (getLayoutResourceId() != 0) {
            setContentView(getLayoutResourceId());
        }

        createCustomActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app_state.context = this;
    }

    @Override
    protected void onDestroy() {
        compositeDisposable.clear();
        super.onDestroy();
    }

    // #### -- Action bar -- ####
    protected void createCustomActionBar() {
        createCustomActionBar(true);
    }

    /**
     * Shows the title bar, with the entry that opens the menu when show_menu_button is true.
     */
    protected void createCustomActionBar(boolean show_menu_button) {
        this.show_menu_button = show_menu_button;
        invalidateOptionsMenu();
    }

    protected void enableBackButton() {
        ActionBar action_bar = getActionBar();
        if (action_bar != null) {
            action_bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (show_menu_button) {
            menu.add(Menu.NONE, MENU_ITEM_ID, Menu.NONE, "Menu").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_ID) {
            showMenu();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int key_code, KeyEvent event) {
        if (key_code == KeyEvent.KEYCODE_MENU && show_menu_button) {
            showMenu();
            return true;
        }
        return super.onKeyDown(key_code, event);
    }

    public void showMenu() {
        new MenuDialog(this).show();
    }

    // #### -- Helpers -- ####
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            hideKeyboard(view);
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager input_method_manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        input_method_manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void playSound(int sound_resource_id) {
        MediaPlayer media_player = MediaPlayer.create(this, sound_resource_id);
        // null when the sound can't be played on this device
        if (media_player != null) {
            media_player.setOnCompletionListener(MediaPlayer::release);
            media_player.start();
        }
    }

    // #### -- Routing -- ####
    /**
     * Opens the screen the user belongs on (the login choice when signed out), through the
     * onboarding screen of onboarding_key first when show_onboarding and it is due.
     */
    protected void routeUser(boolean show_onboarding, String onboarding_key) {
        Intent next_intent = getBranchIntent();
        if (show_onboarding && onboardingIsDue(onboarding_key)) {
            Intent onboarding_intent = new Intent(this, OnboardingActivity.class);
            onboarding_intent.putExtra("onboarding_key", onboarding_key);
            onboarding_intent.putExtra("next_intent", next_intent);
            startActivity(onboarding_intent);
        } else {
            startActivity(next_intent);
        }
        finish();
    }

    /**
     * Routing for a user signed in with a saved token: the update onboarding comes first when this
     * version's has not been seen.
     */
    protected void routeUserForAutoLogin() {
        routeUser(true, "onboarding_update");
    }

    private boolean onboardingIsDue(String onboarding_key) {
        if (onboarding_key.equals("onboarding_update")) {
            return getResources().getInteger(R.integer.update_version) > app_state.getLastUpdateOnboardingVersion();
        }
        return !app_state.getOnboardingViewed(onboarding_key);
    }

    /**
     * Check-in staff go to their organizations unless they were last in My Tickets; others go to
     * their tickets.
     */
    private Intent getBranchIntent() {
        User user = app_state.getLoggedInUser();
        if (user == null) {
            return new Intent(this, LoginChoiceActivity.class);
        } else if (user.canCheckin() && !"buyer".equals(app_state.getLastNavBranch())) {
            return new Intent(this, OrganizationsActivity.class);
        }
        return new Intent(this, TicketListActivity.class);
    }

    /**
     * Destroys the token on the server, then forgets the user, closes every open screen with the
     * "kill" broadcast and shows the login choice.
     */
    public void performLogout() {
        app_state.showProgressDialog("Signing out...");
        compositeDisposable.add(RetrofitClient.INSTANCE.getInstance(getApplication()).create(ServerApi.class)
                .destroyToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> finishLogout(), error -> finishLogout()));
    }

    private void finishLogout() {
        app_state.dismissProgressDialog();
        app_state.deletePreference("token");
        app_state.deletePreference("user_email_address");
        app_state.deletePreference("last_nav_branch");
        app_state.setLoggedInUser(null);
        app_state.setSelectedOrganization(null);
        app_state.clearOrganizationList();
        app_state.clearHistory();
        app_state.setUserTicketPerformanceList(new ArrayList<>());
        app_state.last_buyer_intent = null;
        app_state.last_seller_intent = null;
        app_state.last_branch = null;

        sendBroadcast(new Intent("kill").setType("text/plain"));

        Intent intent = new Intent(this, LoginChoiceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
