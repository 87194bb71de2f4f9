/*
 * Lets staff search the tickets of the currently selected performances and switch each valid
 * ticket between redeemed and unredeemed. A search, redeem or unredeem first shows a progress
 * dialog, then hands connection.makeRequest a Runnable that makes the Retrofit call. The result
 * arrives on the main thread in one of three inner listener classes. These listeners change the
 * shared Ticket objects in place and call notifyDataSetChanged so the rows redraw. Three status
 * views (initial prompt, no results, server error) are all hidden when a search starts, and the
 * search outcome decides which one shows again.
 */
package com.garvivex.android.checkinapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.adapter.SearchTicketListAdapter;
import com.garvivex.android.checkinapp.model.FlattenedPerformance;
import com.garvivex.android.checkinapp.model.Organization;
import com.garvivex.android.checkinapp.model.TicketList;
import com.garvivex.android.checkinapp.model.post.TicketRedeemPostObject;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.model.EmptyResponse;
import com.garvivex.android.common.model.SearchTicketsRequest;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.model.TicketUnredeemNewRequest;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.ui.TLEditTextClearable;
import com.garvivex.android.common.ui.TLTextView;
import com.garvivex.android.common.util.DialogHandler;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {
    /**
     * Backs item clicks by position, so its order must match the adapter's contents; after a
     * search it points at the response list while the adapter holds a copy in the same order.
     */
    private ArrayList<Ticket> ticket_list;

    private ListView tickets_list_view;
    private SearchTicketListAdapter ticket_list_adapter;
    private TLEditTextClearable ticket_search_view;
    private TLTextView empty_view;
    private TLTextView initial_empty_view;

    private TLTextView error_view;

    private String search_string;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below run after the base class has set up the activity, so the
        // views come from the layout returned by getLayoutResourceId.
        super.onCreate(savedInstanceState);

        tickets_list_view = findViewById(R.id.ticket_search_list_view);

        ticket_list = new ArrayList<>();
        // The adapter wraps this same list object, so clearing the adapter later also empties this
        // first list.
        ticket_list_adapter = new SearchTicketListAdapter(this, R.layout.checkinapp_generic_list_item, ticket_list);
        tickets_list_view.setAdapter(ticket_list_adapter);
        tickets_list_view.setSelector(R.drawable.list_item_selector);

        empty_view = findViewById(R.id.empty_view);
        initial_empty_view = findViewById(R.id.initial_empty_view);
        error_view = findViewById(R.id.error_view);


        ticket_search_view = findViewById(R.id.ticket_search_view);
        ticket_search_view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(v.getText().toString());
                }
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs after the search starts.
                return false;
            }
        });
        ticket_search_view.setOnAfterTextChanged(new Runnable() {
            @Override
            public void run() {
                // Typing after a search only brings back the initial prompt when no results are
                // listed; a non-empty result list and its views stay as they are.
                if (ticket_list_adapter.isEmpty()) {
                    initial_empty_view.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.INVISIBLE);
                    error_view.setVisibility(View.INVISIBLE);
                }
            }
        });
        ticket_search_view.setListener(new TLEditTextClearable.Listener() {
            @Override
            public void didClearText() {
                // Re-runs the search with whatever text remains in the field after it is cleared.
                doSearch(ticket_search_view.getText().toString());
            }
        });


        tickets_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes ticket_list directly, which relies on it matching the adapter
                // order described on the field.
                Ticket ticket = ticket_list.get(position);
                toggleRedeemState(view, ticket);
            }
        });

        if (search_string != null) {
            doSearch(search_string);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Points the shared app state at this activity each time it returns to the foreground.
        app_state.context = this;
    }

    private void doSearch(final String search_string) {
        hideKeyboard();

        // All three status views are hidden while the request runs; the success or failure
        // listener decides which one to show again.
        empty_view.setVisibility(View.INVISIBLE);
        error_view.setVisibility(View.INVISIBLE);
        initial_empty_view.setVisibility(View.INVISIBLE);

        Runnable task = () -> {
            TicketSearchRequestListener request_listener = new TicketSearchRequestListener();
            Organization selected_org = app_state.getSelectedOrganization();
            ArrayList<String> performanceIds = new ArrayList<>();
            // Every selected performance id goes into the request, so one search covers all
            // performances picked for check-in.
            for (FlattenedPerformance performance : app_state.checkin_selected_performance_list) {
                performanceIds.add(performance.id);
            }
            SearchTicketsRequest request = new SearchTicketsRequest(performanceIds, search_string, 50);
            Observable<TicketList> observable = RetrofitClient.INSTANCE.getInstance(getApplication())
                    .create(ServerApi.class)
                    .searchTickets(selected_org.slug, request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            observable.subscribe(request_listener::onRequestSuccess, request_listener::onRequestFailure);
        };

        // The dialog is shown before the request is queued; the success listener dismisses it.
        app_state.showProgressDialog("Loading tickets...");
        connection.makeRequest(this, task, true, false);
    }

    protected void toggleRedeemState(View view, final Ticket ticket) {
        // The checkbox is looked up in the clicked row, so rows whose layout lacks it are ignored
        // by the check below.
        CompoundButton checkbox = view.findViewById(R.id.selectedCheckBox);

        // Only valid tickets with a visible checkbox can be toggled
        if (ticket.is_valid && checkbox != null && checkbox.getVisibility() == View.VISIBLE) {
            // A redeemed ticket asks for confirmation before unredeeming; an unredeemed one is
            // redeemed at once with no dialog.
            if (ticket.hasBeenRedeemed()) {
                unredeemTicket(view, ticket, checkbox);
            } else {
                redeemTicket(view, ticket, checkbox);
            }
        }
    }

    private void unredeemTicket(View view, final Ticket ticket, CompoundButton checkbox) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setTitle("Confirm Unredeem");
        dialog.setMessage("Are you sure you want to unredeem this ticket?");
        dialog.setPositiveButton("Yes - Unredeem", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                // The request is built only after the user confirms, so pressing No sends nothing
                // to the server.
                Runnable task = () -> {
                    TicketUnredeemRequestListener request_listener = new TicketUnredeemRequestListener(ticket);
                    Organization selected_org = app_state.getSelectedOrganization();

                    ArrayList<String> ticket_ids_to_unredeem = new ArrayList<>();
                    // The request takes a list but only the tapped ticket's id is sent.
                    ticket_ids_to_unredeem.add(ticket.ticket_id);

                    TicketUnredeemNewRequest request = new TicketUnredeemNewRequest();
                    request.setTicket_ids(ticket_ids_to_unredeem);
                    Observable<EmptyResponse> observable = RetrofitClient.INSTANCE.getInstance(getApplication())
                            .create(ServerApi.class)
                            .unredeemTicket(selected_org.slug, request)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());
                    observable.subscribe(request_listener::onRequestSuccess, request_listener::onRequestFailure);
                };

                app_state.showProgressDialog("Unredeeming ticket...");
                connection.makeRequest(SearchActivity.this, task, true, false);
            }
        });

        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                ticket_list_adapter.notifyDataSetChanged(); // Undo checkbox auto check/uncheck
            }
        });
        dialog.show();
    }

    private void redeemTicket(View view, final Ticket ticket, final CompoundButton checkbox) {
        Runnable task = () -> {
            TicketRedeemRequestListener request_listener = new TicketRedeemRequestListener(ticket);
            Organization selected_org = app_state.getSelectedOrganization();

            // The post object carries a one-element id list plus a fixed redeem_method label
            // identifying this app as the source.
            TicketRedeemPostObject redeem_post_object = new TicketRedeemPostObject();
            redeem_post_object.ticket_ids = new ArrayList<>();
            redeem_post_object.ticket_ids.add(ticket.ticket_id);
            redeem_post_object.redeem_method = "Android-Seller";

            Observable<EmptyResponse> observable = RetrofitClient.INSTANCE.getInstance(getApplication())
                    .create(ServerApi.class)
                    .redeemTicket(selected_org.slug, redeem_post_object)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            observable.subscribe(request_listener::onRequestSuccess, request_listener::onRequestFailure);
        };

        app_state.showProgressDialog("Redeeming ticket...");
        connection.makeRequest(SearchActivity.this, task, true, false);
    }

    /**
     * Handles search results; on success it replaces the adapter contents and shows the empty view
     * when nothing matched.
     */
    private class TicketSearchRequestListener implements RequestListener<TicketList> {
        @Override
        public void onRequestFailure(Throwable t) {
            GarviVexRequestException exception = new GarviVexRequestException(t);
            // The callback passed to the handler separates server-side errors, which carry
            // tl_error and are shown inline, from other failures, which get a dialog.
            RequestFailureHandler failure_handler = new RequestFailureHandler(SearchActivity.this, exception, () -> {
                if (exception.tl_error != null) {
                    // The stale rows are cleared first so the error message is not shown beside
                    // results from an earlier search.
                    ticket_list_adapter.clear();
                    ticket_list_adapter.notifyDataSetChanged();

                    // Show the server's error message in the error view
                    error_view.setVisibility(View.VISIBLE);
                    error_view.setText(exception.tl_error.message);
                } else {
                    DialogHandler.showDialog(SearchActivity.this, "Load Failure", "Error loading ticket list", "Ok");
                }
            });
            // Connection failures get their own handler and always end in the generic load-failure
            // dialog.
            failure_handler.setConnectionErrorHandler(new Runnable() {
                public void run() {
                    DialogHandler.showDialog(SearchActivity.this, "Load Failure", "Error loading ticket list", "Ok");
                }
            });

            failure_handler.run();
        }

        @Override
        public void onRequestSuccess(TicketList ticket_list_response) {
            // The field is repointed to the response list so later item clicks index the new
            // results.
            ticket_list = ticket_list_response.tickets;

            if (ticket_list_adapter == null) {
                ticket_list_adapter = new SearchTicketListAdapter(SearchActivity.this, R.layout.checkinapp_generic_list_item, ticket_list);
                tickets_list_view.setAdapter(ticket_list_adapter);
            } else {
                // Clearing and re-adding keeps the adapter bound to the ListView; it empties the
                // adapter's own list and copies the new tickets into it in the same order.
                ticket_list_adapter.clear();
                ticket_list_adapter.addAll(ticket_list);
                ticket_list_adapter.notifyDataSetChanged();
            }

            // Only the no-results case needs a view here, since doSearch already hid all three
            // status views.
            if (ticket_list_adapter.isEmpty()) {
                empty_view.setVisibility(View.VISIBLE);
            }

            app_state.dismissProgressDialog();
        }
    }

    /**
     * Holds the tapped ticket so a successful unredeem can change that same object, which the
     * adapter row displays.
     */
    private class TicketUnredeemRequestListener implements RequestListener<EmptyResponse> {
        private Ticket ticket;

        public TicketUnredeemRequestListener(Ticket consumed_ticket) {
            ticket = consumed_ticket;
        }

        @Override
        public void onRequestFailure(Throwable t) {
            // The reject sound plays before the failure handler runs, so the user hears every
            // failure, whatever the error.
            playSound(R.raw.reject);

            GarviVexRequestException exception = new GarviVexRequestException(t);
            // No callback is given, so the handler's own behaviour is the only response to an
            // unredeem failure.
            RequestFailureHandler failure_handler = new RequestFailureHandler(SearchActivity.this, exception, null);
            failure_handler.run();
        }

        @Override
        public void onRequestSuccess(EmptyResponse response) {
            app_state.dismissProgressDialog();
            playSound(R.raw.accept);

            // Update current ticket information
            ticket.redeemed = false;
            ticket.redeemed_utc = null;
            ticket_list_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the tapped ticket so redeem results can update that row in place.
     */
    private class TicketRedeemRequestListener implements RequestListener<EmptyResponse> {
        private Ticket ticket;

        public TicketRedeemRequestListener(Ticket consumed_ticket) {
            ticket = consumed_ticket;
        }

        @Override
        public void onRequestFailure(Throwable t) {
            playSound(R.raw.reject);

            GarviVexRequestException exception = new GarviVexRequestException(t);
            RequestFailureHandler failure_handler = new RequestFailureHandler(SearchActivity.this, exception, () -> {
                // When the server reports ALREADY_REDEEMED, the row is marked redeemed so it
                // matches the server even though this request failed.
                if (exception.tl_error != null && "ALREADY_REDEEMED".equals(exception.tl_error.code)) {
                    ticket.redeemed = true;
                    ticket_list_adapter.notifyDataSetChanged();
                }
                // The dialog shows after the possible local update, so it appears for every
                // failure that reaches this callback.
                DialogHandler.showDialog(SearchActivity.this, "Error Redeeming", exception.getErrorMessage(), "Ok");
            });
            failure_handler.run();
        }

        @Override
        public void onRequestSuccess(EmptyResponse empty_response) {
            app_state.dismissProgressDialog();
            playSound(R.raw.accept);

            // Update current ticket information
            ticket.redeemed = true;
            // Records the logged-in user as the redeemer so the row can show who redeemed it
            // without another search.
            ticket.redeemed_by_id = app_state.getLoggedInUser().id;
            ticket_list_adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        // Supplies the search screen layout that holds every view onCreate looks up.
        return R.layout.checkinapp_search_tickets;
    }
}
