/*
 * Hosts three child activities (history, scan capture and search) as tabs in a TabHost backed by a
 * LocalActivityManager, and passes this activity's create, resume, pause and destroy on to that
 * manager. The current tab name travels in the "selected_tab" extra: it is read in onCreate,
 * applied by setSelectedTabNum, updated in onTabChanged, and written back into the intent on
 * pause, which is kept in app_state.last_seller_intent. On resume and on every tab change,
 * sendBroadcasts sends scan pause or resume and history refresh actions for the child screens and
 * sets the title.
 */
package com.garvivex.android.checkinapp.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.services.Constants;

public class CheckinTabsActivity extends BaseActivity implements TabHost.OnTabChangeListener {

    private TabHost tab_host;
    private LocalActivityManager local_activity_manager;
    private String selected_tab;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Resources resources = getResources();
        setTitle("Check-In");
        Intent intent;

        // Reads the requested tab name; a null value falls back to the scan tab in
        // setSelectedTabNum.
        selected_tab = getIntent().getExtras().getString("selected_tab");

        if (app_state.getSelectedOrganization() == null) {
            intent = new Intent(this, OrganizationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // The manager must see dispatchCreate before TabHost.setup. Resume, pause and destroy are
        // forwarded by hand in onResume, onPause and onDestroy so the child activities follow this
        // lifecycle.
        local_activity_manager = new LocalActivityManager(this, false);
        local_activity_manager.dispatchCreate(bundle);
        tab_host = (TabHost) this.findViewById(R.id.checkin_tab_host);
        tab_host.setup(local_activity_manager);

        // The tags "history", "scan" and "search" are the names onTabChanged receives and
        // sendBroadcasts compares against, and the order in which the specs are added fixes the
        // indexes 0, 1 and 2 used in setSelectedTabNum.
        intent = new Intent().setClass(this, HistoryActivity.class);
        TabSpec history_tab_spec = tab_host.newTabSpec("history").setIndicator("", resources.getDrawable(R.drawable.checkin_history_tab)).setContent(intent);

        intent = new Intent().setClass(this, CaptureActivity.class);
        TabSpec scan_tab_spec = tab_host.newTabSpec("scan").setIndicator("", resources.getDrawable(R.drawable.checkin_scan_tab)).setContent(intent);

        intent = new Intent().setClass(this, SearchActivity.class);
        TabSpec search_tab_spec = tab_host.newTabSpec("search").setIndicator("", resources.getDrawable(R.drawable.checkin_search_tab)).setContent(intent);

        tab_host.addTab(history_tab_spec);
        tab_host.addTab(scan_tab_spec);
        tab_host.addTab(search_tab_spec);
        tab_host.setOnTabChangedListener(this);

        setSelectedTabNum();
        enableBackButton();
    }

    /**
     * Maps the tab name to its index: "history" is 0, "search" is 2, and null or any other name
     * becomes "scan" at index 1.
     */
    private void setSelectedTabNum() {
        if (selected_tab == null) selected_tab = "scan";

        if (selected_tab.equals("history")) {
            tab_host.setCurrentTab(0);
        } else if (selected_tab.equals("search")) {
            tab_host.setCurrentTab(2);
        } else {
            tab_host.setCurrentTab(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app_state.last_seller_intent = getIntent();
        app_state.last_branch = Constants.AppBranch.seller;

        // Reapplies the stored tab before the children resume, so returning to the screen shows
        // the tab last chosen.
        setSelectedTabNum();
        local_activity_manager.dispatchResume();
        // Repeats the tab's broadcast after resuming, so scanning is resumed only when the scan
        // tab is current.
        sendBroadcasts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = getIntent();
        // Storing the tab in the intent kept as last_seller_intent lets that intent reopen this
        // screen on the same tab.
        intent.putExtra("selected_tab", selected_tab);
        app_state.last_seller_intent = intent;
        local_activity_manager.dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        local_activity_manager.dispatchDestroy(isFinishing());
    }

    @Override
    public void onBackPressed() {
        // Back opens EventsActivity instead of the default behavior, and this activity is not
        // finished here.
        Intent intent = new Intent(this, EventsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onTabChanged(String selected_tab) {
        hideKeyboard();

        this.selected_tab = selected_tab;
        sendBroadcasts();
    }

    /**
     * History pauses scanning and asks for a history refresh, scan resumes scanning, and search
     * pauses scanning. A name matching none of them sends nothing and leaves the title unchanged.
     */
    private void sendBroadcasts() {
        if (selected_tab.equals("history")) {
            sendBroadcast(new Intent().setAction("com.garvivex.android.checkinapp.PAUSE_SCAN"));
            sendBroadcast(new Intent().setAction("com.garvivex.android.checkinapp.REFRESH_HISTORY"));
            setTitle("Scan History");
        } else if (selected_tab.equals("scan")) {
            sendBroadcast(new Intent().setAction("com.garvivex.android.checkinapp.RESUME_SCAN"));
            setTitle("Check In");
        } else if (selected_tab.equals("search")) {
            sendBroadcast(new Intent().setAction("com.garvivex.android.checkinapp.PAUSE_SCAN"));
            setTitle("Manual Check In");
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_checkin_tabs;
    }
}
