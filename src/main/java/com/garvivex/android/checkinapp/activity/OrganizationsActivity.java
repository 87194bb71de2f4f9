/*
 * Lists the organizations held in app_state, filtered live by the search field and sorted by name;
 * tapping one stores it as the selected organization and opens EventsActivity. Each onResume
 * clears the selection and fetches the list from the server with failure notifications suppressed,
 * while pull-to-refresh fetches it without suppression. A successful fetch replaces app_state's
 * list and rebuilds the adapter. When exactly one organization comes back, it is selected
 * automatically and EventsActivity is started. Failures end the refresh indicator and show an
 * error panel, which the next load or redraw hides again.
 */
package com.garvivex.android.checkinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.model.Organization;
import com.garvivex.android.checkinapp.model.OrganizationList;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.ui.TLEditTextClearable;
import com.garvivex.android.common.ui.actionbarpulltorefresh.ActionBarPullToRefresh;
import com.garvivex.android.common.ui.actionbarpulltorefresh.PullToRefreshLayout;
import com.garvivex.android.common.ui.actionbarpulltorefresh.listeners.OnRefreshListener;
import com.garvivex.android.common.util.RegisterReceiverUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OrganizationsActivity extends BaseActivity implements
        OnRefreshListener {
    private OrganizationAdapter organization_list_adapter;
    private TLEditTextClearable organization_search_text;
    private ListView organizations_list_view;
    private PullToRefreshLayout ptr_layout;
    private TextView empty_view;
    private LinearLayout error_view;
    private TextView error_view_title;
    private TextView error_view_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Organizations");

        empty_view = (TextView) findViewById(R.id.empty_view);

        error_view = (LinearLayout) findViewById(R.id.error_view);
        error_view_title = (TextView) error_view.findViewById(R.id.error_title);
        error_view_text = (TextView) error_view.findViewById(R.id.error_text);
        // Returning true consumes every touch on the error panel, so taps on it do not reach the
        // list underneath while it is shown.
        error_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // do not allow clicks!
                return true;
            }
        });

        organizations_list_view = (ListView) findViewById(R.id.organization_list_view);
        organizations_list_view.setSelector(R.drawable.list_item_selector);
        // organization_list_adapter is still null at this point; updateOrganizations attaches the
        // real adapter later.
        organizations_list_view.setAdapter(organization_list_adapter);
        organizations_list_view
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View item_view,
                            int position, long id) {
                        // The position indexes the current filtered and sorted adapter, not
                        // app_state.organization_list, so the organization stored is the one the
                        // user tapped.
                        app_state
                                .setSelectedOrganization(organization_list_adapter
                                        .getItem(position));
                        Intent events_activity_intent = new Intent(
                                OrganizationsActivity.this,
                                EventsActivity.class);
                        startActivity(events_activity_intent);
                    }

                });

        initializeSearchField();

        ptr_layout = (PullToRefreshLayout) findViewById(R.id.organization_list_layout);
        ActionBarPullToRefresh.from(this)
                .theseChildrenArePullable(R.id.organization_list_view)
                .listener(this).setup(ptr_layout);

        // This receiver is registered once here and released only in onDestroy, so it stays active
        // while the screen is paused. The filter matches action "kill" with MIME type text/plain.
        kill_receiver = new KillReceiver();
        IntentFilter kill_filter = IntentFilter.create("kill", "text/plain");
        RegisterReceiverUtil.registerBroadcastReceiver(this, kill_receiver,
                kill_filter, false);
    }

    private void initializeSearchField() {
        organization_search_text = (TLEditTextClearable) findViewById(R.id.organization_search);
        // Every text change refilters and rebuilds the list, so results follow each keystroke.
        organization_search_text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                updateOrganizations();
            }
        });
        organization_search_text
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // Only the search action hides the keyboard. Returning false leaves the
                        // event unconsumed, so default editor handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            hideKeyboard(v);
                        }
                        return false;
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        app_state.context = this;
        app_state.setLastNavBranch("checkin");
        // The selection is cleared every time this screen comes back, so a choice made earlier
        // does not carry over to the next visit.
        app_state.setSelectedOrganization(null);
        app_state.last_branch = Constants.AppBranch.seller;
        // Passing true asks the failure handler to suppress notifications for this automatic load.
        loadOrganizations(true);
    }

    @Override
    public void onRefreshStarted(View view) {
        // A load the user starts by pulling does not suppress failure notifications.
        loadOrganizations(false);
    }

    // Simulate the expected behavior when the app's root activity handles back
    @Override
    public void onBackPressed() {
        // Sending a HOME intent instead of calling super leaves this activity alive in the back
        // stack rather than finishing it.
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(kill_receiver);
    }

    // updates the organizations that are filtered by the seach boundaries
    public void updateOrganizations() {
        // A new list is built on every call, so app_state.organization_list itself is never
        // reordered or trimmed. If app_state holds no list, this stays empty and the empty label
        // is shown.
        ArrayList<Organization> filtered_organization_list = new ArrayList<>();

        if (app_state.hasOrganizationList()) {
            if (organization_search_text != null
                    && organization_search_text.length() > 0) { // the search
                                                                // field has the
                                                                // search
                                                                // boundaries
                // if there is text in the search field, then filter
                String search_text = organization_search_text.getText()
                        .toString().toLowerCase();

                for (Organization organization : app_state.organization_list) {
                    if (organization.name.toLowerCase()
                            .contains(search_text)
                            || organization.slug.toLowerCase().contains(
                                    search_text))
                        filtered_organization_list.add(organization);
                }
            } else { // no search boundaries, add all organizations
                for (Organization organization : app_state.organization_list)
                    filtered_organization_list.add(organization);
            }
        }

        // The sort runs after filtering, so both filtered and unfiltered results appear in
        // case-insensitive name order.
        Collections.sort(filtered_organization_list,
                new OrganizationComparator());

        organization_list_adapter = new OrganizationAdapter(
                OrganizationsActivity.this,
                R.layout.checkinapp_generic_list_item,
                filtered_organization_list);

        organizations_list_view.setAdapter(organization_list_adapter);

        // The error panel is hidden on every redraw, including each keystroke, not only after a
        // successful load.
        clearError();

        if (organization_list_adapter.isEmpty()) {
            empty_view.setVisibility(View.VISIBLE);
        } else {
            empty_view.setVisibility(View.INVISIBLE);
        }

        // notify the pull-to-refresh layout that the updating is done
        ptr_layout.setRefreshComplete();
    }

    private void showError(String title, String text) {
        error_view_title.setText(title);
        error_view_text.setText(text);
        error_view.setVisibility(View.VISIBLE);
    }

    private void clearError() {
        error_view_title.setText("");
        error_view_text.setText("");
        error_view.setVisibility(View.INVISIBLE);
    }

    private class OrganizationComparator implements Comparator<Organization> {

        @Override
        public int compare(Organization one, Organization two) {
            // Case is ignored, so "apple" sorts before "Banana".
            return one.name.compareToIgnoreCase(two.name);
        }
    }

    // sets up the organization list adapter
    private class OrganizationAdapter extends ArrayAdapter<Organization> {
        /**
         * Despite its name, this holds the layout used for each row, which getView inflates.
         */
        private int textViewResourceId;
        private ArrayList<Organization> organization_list;

        public OrganizationAdapter(Context context, int textViewResourceId,
                ArrayList<Organization> items) {
            super(context, textViewResourceId, items);
            organization_list = items;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; a new row is inflated only when none is offered.
            View view = convertView;

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(textViewResourceId, null);
            }

            ImageView disclosure_imageview = view
                    .findViewById(R.id.disclosure);
            // The disclosure arrow is turned on for every row, because each row opens the events
            // screen.
            disclosure_imageview.setVisibility(View.VISIBLE);

            // Rows are read from the list passed in, which is the filtered and sorted copy built
            // by updateOrganizations.
            final Organization organization = organization_list.get(position);

            if (organization != null) {
                TextView top_text_view = view.findViewById(R.id.toptext);
                TextView bottom_text_view = view
                        .findViewById(R.id.bottomtext);

                if (top_text_view != null)
                    top_text_view.setText(organization.name);

                if (bottom_text_view != null)
                    bottom_text_view.setText(organization.slug + ".garvivex.com");
            }

            return view;
        }
    }

    /**
     * Request response listener responsible for handling the list of
     * organizations
     */
    private class OrganizationListRequestListener implements RequestListener<OrganizationList> {
        private boolean suppress_notifications;

        public OrganizationListRequestListener(boolean suppress_notifications) {
            this.suppress_notifications = suppress_notifications;
        }

        @Override
        public void onRequestFailure(final Throwable throwable) {
            // The lambda is the fallback for general failures; a connection failure goes through
            // the separate handler set below. Both end the refresh indicator and show the error
            // panel with their own titles.
            RequestFailureHandler failure_handler = new RequestFailureHandler(
                    OrganizationsActivity.this,
                    new GarviVexRequestException(throwable),
                    () -> {
                        ptr_layout.setRefreshComplete();
                        showError("Load Failure", "Error loading organization list");
                    });

            // This carries the flag from loadOrganizations, which is true for loads started by
            // onResume and false for pull-to-refresh.
            failure_handler.setSuppressNotifications(suppress_notifications);
            failure_handler
                    .setConnectionErrorHandler(new Runnable() {
                        @Override
                        public void run() {
                            ptr_layout.setRefreshComplete();
                            showError("Network Issue",
                                    "Due to a network issue, we can't get access to your account.");
                        }
                    });
            failure_handler.run();
        }

        @Override
        public void onRequestSuccess(OrganizationList organizations) {
            app_state.dismissProgressDialog();

            // The old list is cleared before the new one is stored, so stale organizations are not
            // kept alongside the fresh response.
            if (app_state.hasOrganizationList())
                app_state.clearOrganizationList();

            app_state.setOrganizationList(organizations.organizations);
            // Redrawing here applies any text already typed in the search field to the new data.
            updateOrganizations();

            // With exactly one organization there is nothing to choose, so it is selected and
            // EventsActivity is started at once. FLAG_ACTIVITY_CLEAR_TOP removes any activities
            // above an existing EventsActivity in the task.
            if (app_state.getOrganizationList().size() == 1) {
                app_state.setSelectedOrganization(app_state.organization_list.get(0));

                // bring user to events
                Intent events_activity_intent = new Intent(
                        OrganizationsActivity.this, EventsActivity.class);
                events_activity_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(events_activity_intent);
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.checkinapp_organizations;
    }

    private void loadOrganizations(boolean suppress_notifications) {
        // The previous error is hidden before the new attempt starts, so a stale message does not
        // stay on screen during loading.
        clearError();
        Runnable runnable = () -> {
            OrganizationListRequestListener organization_list_request_listener = new OrganizationListRequestListener(
                    suppress_notifications);

            // The call runs on the IO scheduler, and its results are delivered on the Android main
            // thread, so the listener callbacks that update views run on the UI thread.
            Observable<OrganizationList> request = RetrofitClient.INSTANCE.getInstance(getApplication())
                    .create(ServerApi.class)
                    .getOrganizations()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            // The listener is split into two method references: onRequestSuccess gets the parsed
            // list and onRequestFailure gets the error.
            request.subscribe(organization_list_request_listener::onRequestSuccess,
                    organization_list_request_listener::onRequestFailure);
        };

        // The dialog is shown before the request is handed off; onRequestSuccess dismisses it.
        app_state.showProgressDialog("Loading organizations...");

        // The request is not sent directly but wrapped in a runnable that connection.makeRequest
        // runs.
        connection.makeRequest(this, runnable, true, false);
    }
}
