/*
 * Lists the logged-in user's performances and tickets in an expandable list with pull-to-refresh.
 * It uses the cached list in app state and fetches from the server only when that list is null or
 * empty, or marked for refresh. Each resume loads with loadUserTickets(true) and restores the
 * scroll offsets that onPause kept in the launch intent. A pull sets the refresh flag and loads
 * with false. Public methods show and hide the empty footer, the no-connection header with its
 * last-updated time, and the no-connection empty footer; every load hides all three first. A
 * "kill" broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.garvivex.android.buyerapp.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvivex.android.buyerapp.adapter.UserTicketListAdapter;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.buyerapp.requestlistener.UserTicketListRequestListener;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.ui.TLTextView;
import com.garvivex.android.common.ui.actionbarpulltorefresh.ActionBarPullToRefresh;
import com.garvivex.android.common.ui.actionbarpulltorefresh.PullToRefreshLayout;
import com.garvivex.android.common.ui.actionbarpulltorefresh.listeners.OnRefreshListener;
import com.garvivex.android.common.util.DateFormatter;
import com.garvivex.android.common.util.RegisterReceiverUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;

public class TicketListActivity extends BaseActivity implements OnRefreshListener {
	
	private LinearLayout no_connection_view, no_connection_empty_view;
	public LinearLayout empty_view;
	public ExpandableListView expListView;
	public ArrayList<Performance> performance_list;
	public PullToRefreshLayout ptr_layout;
	public UserTicketListAdapter listAdapter;
	private int[] scroll_position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTitle("MY EVENTS");
		
	 	empty_view = (LinearLayout) findViewById(R.id.ticket_list_empty);
		String email = app_state.getLoggedInUser().email_address;

		TextView detailText = (TextView)empty_view.findViewById(R.id.detail_text_block);
		// Replaces the [email] placeholder in the layout's text with the user's address; this
		// needs getLoggedInUser to return a user.
		detailText.setText(detailText.getText().toString().replace("[email]", email));
		
		TextView userEmail = (TextView)empty_view.findViewById(R.id.user_email);
		userEmail.setText(app_state.getLoggedInUser().email_address);
		
		//Setup the remaining views
		LayoutInflater layoutInflater
		  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and added below as a list header. Only its inner content is
		// shown or hidden; the header itself always stays in the list.
		no_connection_view = (LinearLayout)layoutInflater.inflate(R.layout.ticket_list_no_connection_view, null);
		no_connection_empty_view = (LinearLayout) findViewById(R.id.ticket_list_empty_no_connection);
		
		//Get parts
		expListView = (ExpandableListView) findViewById(R.id.ticket_search_list_view);
		expListView.setSelector(R.drawable.list_item_selector);
		expListView.setGroupIndicator(null);
		// Returning true consumes every group click, so tapping a group header never expands or
		// collapses it.
		expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		    public boolean onGroupClick(ExpandableListView parent, View v, 
		            int groupPosition, long id) {
		        return true; 
		   }
		});
		expListView.addHeaderView(no_connection_view);
		this.performance_list = app_state.getUserTicketPerformanceList();
		// The adapter is given the same list object that app state holds.
		this.listAdapter = new UserTicketListAdapter(this, this.performance_list);
		expListView.setAdapter(listAdapter);
	    ptr_layout = (PullToRefreshLayout) findViewById(R.id.user_ticket_list);

	    // Now setup the PullToRefreshLayout
	    ActionBarPullToRefresh.from(this)
	            // Here we mark just the ListView as pullable
	            .theseChildrenArePullable(R.id.ticket_search_list_view)
	            .listener(this)
	            .setup(ptr_layout);
	    
	    // The footer shown here is hidden again by the loadUserTickets call in onResume, which
	    // then fetches because the list is empty.
	    if (performance_list.isEmpty()){
	    	addEmptyFooter();
	    }
	    
		kill_receiver = new KillReceiver();
		// The filter matches the action "kill" with the data type text/plain; the same receiver is
		// unregistered in onDestroy.
		RegisterReceiverUtil.registerBroadcastReceiver(this, kill_receiver, IntentFilter.create("kill", "text/plain"), false);
	}
	
	@Override
    protected int getLayoutResourceId() {
		return R.layout.activity_ticket_list;
	}
	
	@Override
	public void onRefreshStarted(View view) {
		//Force refresh of list
		app_state.performance_list_needs_refresh = true;
		this.loadUserTickets(false);
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// Back goes to the home screen instead of finishing this activity.
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(kill_receiver);
	}
	
	public void addEmptyFooter() {
		empty_view.setVisibility(View.VISIBLE);
		ptr_layout.invalidate();
	}
	
	public void removeEmptyFooter() {
		empty_view.setVisibility(View.GONE);
		ptr_layout.invalidate();
	}
	
	public void addNoConnectionHeader(){
    	TLTextView last_fetched_datetime = (TLTextView)no_connection_view.findViewById(R.id.last_updated_datetime);
    	Date last_updated = app_state.getLastUpdatedUserTicketList();
    	// Shows when the cached list was last updated, formatted with the TIMESTAMP_DATE pattern.
    	last_fetched_datetime.setText("Last updated " + DateFormat.format(DateFormatter.TIMESTAMP_DATE, last_updated));
    	
		View v = no_connection_view.findViewById(R.id.ticket_list_no_connection_content);
		v.setVisibility(View.VISIBLE);
		ptr_layout.invalidate();
	}
	
	public void removeNoConnectionHeader() {
		View v = no_connection_view.findViewById(R.id.ticket_list_no_connection_content);
		v.setVisibility(View.GONE);
		ptr_layout.invalidate();
	}
	public void addNoConnectionEmptyFooter() {
		no_connection_empty_view.setVisibility(View.VISIBLE);
		ptr_layout.invalidate();
	}
	
	public void removeNoConnectionEmptyFooter() {
		no_connection_empty_view.setVisibility(View.GONE);
		ptr_layout.invalidate();
	}
	
	public void clearHeaderFooter() {
		removeEmptyFooter();
		removeNoConnectionHeader();
		removeNoConnectionEmptyFooter();
	}
	
	private void loadUserTickets(boolean load_from_file){
		// Hides all three views first, so only what this load decides to show appears.
		clearHeaderFooter();

		performance_list = app_state.getUserTicketPerformanceList();
		
		// Fetches when there is no cached list, when it is empty, or when a refresh is forced. For
		// example, a cache of 3 performances with the flag false is reused; the same cache with
		// the flag true is fetched again.
		if (performance_list == null || performance_list.isEmpty() || app_state.performance_list_needs_refresh){

			Runnable action = () -> {
				UserTicketListRequestListener listener = new UserTicketListRequestListener(
						TicketListActivity.this, load_from_file);
				// The request runs on the io scheduler, and the listener is called on the main
				// thread so it can update views. Leaving the screen disposes the request.
				compositeDisposable.add(RetrofitClient.INSTANCE
						.getInstance(getApplication())
						.create(ServerApi.class)
						.getTickets()
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(listener::onRequestSuccess,
								listener::onRequestFailure));
			};

			// The dialog is shown before makeRequest, which decides when the action runs.
			app_state.showProgressDialog("Loading tickets...");
			connection.makeRequest(this, action, true, false);

		} else {
			//Reuse the cached list
			listAdapter.performance_list = performance_list;
			listAdapter.notifyDataSetChanged();
			// An earlier connection error keeps the no-connection header shown over the cached
			// data.
			if (app_state.had_connection_error)
			{
				addNoConnectionHeader();
			}
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app_state.context = this;
		Intent i = getIntent();
    	if (i.hasExtra("scroll_position"))
    	{
    		scroll_position = this.getIntent().getExtras().getIntArray("scroll_position");
    		// Posting delays the scroll until the list has been laid out; the offsets exist only
    		// after onPause has stored them in the intent.
    		expListView.post(new Runnable() { 
    		    public void run() { expListView.scrollTo(scroll_position[0], scroll_position[1]); } 
    		});
    	}
		// Keeps the intent that carries the scroll extra, so returning through it restores the
		// position.
		app_state.last_buyer_intent = i;
		app_state.last_branch = Constants.AppBranch.buyer;
		app_state.setLastNavBranch("buyer");
		
		loadUserTickets(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Intent i = getIntent();
		// This local array hides the field of the same name; it is saved into the intent that
		// onResume reads.
		int[] scroll_position = {expListView.getScrollX(), expListView.getScrollY()};
		i.putExtra("scroll_position", scroll_position);
		app_state.last_buyer_intent = i;
	}
	
	
}
