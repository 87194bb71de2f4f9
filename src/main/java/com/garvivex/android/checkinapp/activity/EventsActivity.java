/*
 * Lists the selected organization's performances so the user can choose which to check in, then
 * opens CheckinTabsActivity on the scan tab once at least one is chosen. onResume and
 * pull-to-refresh both call loadEvents, which first redraws from the cached
 * app_state.checkin_performance_list and then fetches the events from the server. The fetch
 * flattens every non-draft event's performances into one list, which EventListRequestListener
 * stores back in app_state. getPerformanceLists splits the cached list into upcoming and past
 * groups, filtered by the search text, and rebuilds the adapter on each call. Child clicks toggle
 * entries in app_state.checkin_selected_performance_list.
 */
package com.garvivex.android.checkinapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.adapter.PerformanceComparator;
import com.garvivex.android.checkinapp.adapter.PerformanceListAdapter;
import com.garvivex.android.checkinapp.model.Event;
import com.garvivex.android.checkinapp.model.FlattenedPerformance;
import com.garvivex.android.checkinapp.model.FlattenedPerformanceList;
import com.garvivex.android.checkinapp.model.Performance;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLEditTextClearable;
import com.garvivex.android.common.ui.actionbarpulltorefresh.ActionBarPullToRefresh;
import com.garvivex.android.common.ui.actionbarpulltorefresh.PullToRefreshLayout;
import com.garvivex.android.common.ui.actionbarpulltorefresh.listeners.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;

public class EventsActivity extends BaseActivity implements OnRefreshListener {

    private TextView empty_view;
    private LinearLayout error_view;
    private TextView error_view_title;
    private TextView error_view_text;
    private ExpandableListView performance_list_view;
    private PerformanceListAdapter performance_list_adapter;
    private TLEditTextClearable performance_search_view;
    private PullToRefreshLayout ptr_layout;
    private TLButton checkin_btn;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without a selected organization or a loaded organization list, this returns to
        // OrganizationsActivity and finishes; returning early keeps the code below from binding
        // views or reading the organization list.
        if (app_state.getSelectedOrganization() == null || !app_state.hasOrganizationList()) {
            Intent intent = new Intent(this, OrganizationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setTitle("Select Events");

        checkin_btn = (TLButton) findViewById(R.id.events_checkin_btn);
        checkin_btn.setOnClickListener(checkinClickListener);

        empty_view = (TextView) findViewById(R.id.empty_view);
        error_view = (LinearLayout) findViewById(R.id.error_view);
        error_view_title = (TextView) error_view.findViewById(R.id.error_title);
        error_view_text = (TextView) error_view.findViewById(R.id.error_text);

        // Returning true consumes every touch, so while the error overlay is shown the list
        // beneath it cannot be touched.
        error_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        performance_list_view = (ExpandableListView) findViewById(R.id.event_list_view);
        performance_list_view.setSelector(R.drawable.list_item_selector);
        performance_list_view.setGroupIndicator(null);
        // Returning false leaves group taps to the default expand and collapse handling.
        performance_list_view.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });

        performance_list_view.setOnChildClickListener(performanceListItemOnChildClickListener);
        performance_search_view = (TLEditTextClearable) findViewById(R.id.event_search_view);

        performance_search_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change refilters the cached performance list locally, and no server
                // request is made.
                getPerformanceLists(s.toString());
            }
        });

        performance_search_view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard; returning false lets the default editor
                // handling run as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(v);
                }
                return false;
            }
        });


        // If only one org, it is the final destination. Else, you can go back from here.
        if (app_state.getOrganizationList().size() > 1) {
            enableBackButton();
        }

        // Refresh functionality
        ptr_layout = (PullToRefreshLayout) findViewById(R.id.event_list_layout);
        // Only the event list view starts a pull, and the pull calls onRefreshStarted on this
        // activity.
        ActionBarPullToRefresh.from(this)
                .theseChildrenArePullable(R.id.event_list_view)
                .listener(this)
                .setup(ptr_layout);
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull refresh passes false, so failure notifications are not suppressed, while onResume
        // passes true.
        loadEvents(false);
    }

    /**
     * Reads the row's FlattenedPerformance from the item view's tag and toggles it: an unselected
     * one is added to the shared selection list, a selected one is removed through
     * deselectPerformance.
     */
    ExpandableListView.OnChildClickListener performanceListItemOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandable_list_view, View item_view,
                                    int group_position, int child_position, long id) {
            CompoundButton checkbox = (CompoundButton) item_view
                    .findViewById(R.id.selectedCheckBox);

            FlattenedPerformance selected_performance = (FlattenedPerformance) item_view
                    .getTag();
            boolean selected = app_state.performanceIsSelected(selected_performance);

            checkbox.setChecked(selected);

            if (!selected) {
                app_state.checkin_selected_performance_list.add(selected_performance);
            } else {
                app_state.deselectPerformance(selected_performance);
            }

            // Redraws the rows so their checkboxes follow the updated selection in app_state.
            performance_list_adapter.notifyDataSetChanged();

            return true;
        }
    };

    /**
     * Builds up to two groups from app_state.checkin_performance_list. A group is added only when
     * it holds something, so with no matches the list is empty and empty_view is shown. Upcoming
     * performances are sorted with PerformanceComparator and past ones in the reverse of that
     * order.
     */
    public void getPerformanceLists(String search_text) {
        ArrayList<FlattenedPerformanceList> performance_lists = new ArrayList<FlattenedPerformanceList>();
        FlattenedPerformanceList upcoming_performance_list = new FlattenedPerformanceList();
        FlattenedPerformanceList past_performance_list = new FlattenedPerformanceList();

        upcoming_performance_list.performances = new ArrayList<FlattenedPerformance>();
        past_performance_list.performances = new ArrayList<FlattenedPerformance>();

        // The search is case-insensitive on event name or slug; for example "Jazz" becomes "jazz"
        // and matches the name "Summer Jazz Night". A null or empty search takes the unfiltered
        // branch.
        if (search_text != null && search_text.length() > 0) {
            search_text = search_text.toLowerCase();

            for (FlattenedPerformance performance : app_state.checkin_performance_list) {
                // Past performances are tested first; any other performance that matches goes to
                // upcoming.
                if (performance.isPast() && (performance.event_name.toLowerCase().contains(search_text) || performance.event_slug.toLowerCase().contains(search_text)))
                    past_performance_list.performances.add(performance);
                else if (performance.event_name.toLowerCase().contains(search_text) || performance.event_slug.toLowerCase().contains(search_text))
                    upcoming_performance_list.performances.add(performance);
            }
        } else {
            for (FlattenedPerformance performance : app_state.checkin_performance_list) {
                if (performance.isPast()) past_performance_list.performances.add(performance);
                else upcoming_performance_list.performances.add(performance);
            }
        }

        if (upcoming_performance_list.performances.size() > 0) {
            upcoming_performance_list.label = "Upcoming Events";
            upcoming_performance_list.type = "upcoming";
            Collections.sort(upcoming_performance_list.performances, new PerformanceComparator());
            performance_lists.add(upcoming_performance_list);
        }
        if (past_performance_list.performances.size() > 0) {
            past_performance_list.label = "Past Events";
            past_performance_list.type = "past";
            Collections.sort(past_performance_list.performances, Collections.reverseOrder(new PerformanceComparator()));
            performance_lists.add(past_performance_list);
        }

        // A new adapter is created on every call and the child click listener is attached again.
        performance_list_adapter = new PerformanceListAdapter(this, performance_lists);

        performance_list_view.setAdapter(performance_list_adapter);
        performance_list_view.setOnChildClickListener(performanceListItemOnChildClickListener);

        if (performance_list_adapter.performance_lists.isEmpty()) {
            empty_view.setVisibility(View.VISIBLE);
        } else {
            empty_view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app_state.context = this;
        app_state.setLastNavBranch("checkin");
        app_state.last_seller_intent = getIntent();
        app_state.last_branch = Constants.AppBranch.seller;
        // The request below is made with connection notifications suppressed.
        app_state.clearHistory();
        loadEvents(true);
    }

    /**
     * Empty text becomes null so getPerformanceLists takes the unfiltered branch.
     */
    private String getSearchText() {
        return (performance_search_view.getText().toString().isEmpty()) ? null : performance_search_view.getText().toString();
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

    /**
     * Clears any error and shows the cached list at once. It then builds the request as a
     * Runnable, shows the progress dialog and hands the Runnable to connection.makeRequest.
     */
    private void loadEvents(boolean suppress_connection_dialog) {
        clearError();
        getPerformanceLists(getSearchText());

        Runnable request = () -> {
            // A new listener is made on every run of the request and carries the suppress flag
            // into the failure handling.
            RequestListener<FlattenedPerformanceList> listener = new EventListRequestListener(suppress_connection_dialog);

            // The network call runs on the io scheduler and results are delivered on the main
            // thread, because the listener touches views. Leaving the screen disposes the request.
            compositeDisposable.add(RetrofitClient.INSTANCE.getInstance(getApplication()).create(ServerApi.class).getEvents(
                    app_state.getSelectedOrganization().slug)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        FlattenedPerformanceList all_performance_list = new FlattenedPerformanceList();

                        for (Event event: response.response.events) {
                            // Draft events are skipped, so every flattened entry has
                            // event_is_draft set to false.
                            if (!event.is_draft) {
                                for (Performance performance: event.getPerformances()) {
                                    FlattenedPerformance flat_perf = new FlattenedPerformance();
                                    flat_perf.id = performance.id;
                                    flat_perf.event_name = event.name;
                                    flat_perf.event_slug = event.slug;
                                    flat_perf.start_utc = performance.start_utc;
                                    flat_perf.end_utc = performance.end_utc;
                                    flat_perf.event_is_draft = event.is_draft;
                                    flat_perf.timezone = event.timezone;
                                    all_performance_list.performances.add(flat_perf);
                                }
                            }
                        }

                        // This list holds both past and upcoming performances. The split happens in
                        // getPerformanceLists.
                        listener.onRequestSuccess(all_performance_list);
                    }, listener::onRequestFailure));
        };

        app_state.showProgressDialog("Loading events...");
        connection.makeRequest(this, request, true, false);
    }

    View.OnClickListener checkinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opening the tabs requires at least one selected performance; otherwise a short toast
            // asks for one.
            if (app_state.checkin_selected_performance_list.size() == 0) {
                Toast.makeText(EventsActivity.this, "Please select at least one event", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(EventsActivity.this, CheckinTabsActivity.class);
                intent.putExtra("selected_tab", "scan");
                startActivity(intent);
            }
        }
    };

    private class EventListRequestListener implements RequestListener<FlattenedPerformanceList> {

        private boolean suppress_connection_dialog;

        public EventListRequestListener(boolean suppress_connection_dialog) {
            this.suppress_connection_dialog = suppress_connection_dialog;
        }

        /**
         * Dismisses the dialog and runs a RequestFailureHandler: the general fallback shows "Load
         * Failure" and the connection handler shows "Network Issue", and both end the refresh
         * indicator. After run, the refresh indicator is ended once more whichever path ran.
         */
        @Override
        public void onRequestFailure(Throwable e) {
            app_state.dismissProgressDialog();
            RequestFailureHandler failure_handler = new RequestFailureHandler(
                    EventsActivity.this, new GarviVexRequestException(e),
                    () -> {
                        ptr_layout.setRefreshComplete();
                        showError("Load Failure", "Error loading events list");
                    }
            );
            failure_handler.setSuppressNotifications(suppress_connection_dialog);
            failure_handler.setConnectionErrorHandler(() -> {
                ptr_layout.setRefreshComplete();
                showError("Network Issue", "Due to a network issue, we couldn't access this event list.");
            });
            failure_handler.run();
            ptr_layout.setRefreshComplete();
        }

        @Override
        public void onRequestSuccess(FlattenedPerformanceList all_performance_list) {
            app_state.dismissProgressDialog();
            // Replaces the cached list and refilters it with the current search text, so a search
            // typed during loading still applies.
            app_state.checkin_performance_list = all_performance_list.performances;
            getPerformanceLists(getSearchText());
            ptr_layout.setRefreshComplete();
            app_state.dismissProgressDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // With more than one organization, back goes to OrganizationsActivity with clear-top; with
        // a single organization the press is ignored.
        if (app_state.getOrganizationList().size() > 1) {
            Intent intent = new Intent(this, OrganizationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.checkinapp_events;
    }
}
