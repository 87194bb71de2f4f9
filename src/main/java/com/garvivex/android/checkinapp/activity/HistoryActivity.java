/*
 * Shows the ticket history kept in app_state as a list, with an empty-state label when there are
 * no tickets. The list is rebuilt in onCreate and again whenever a REFRESH_HISTORY broadcast
 * arrives. The receiver is registered only between onResume and onPause, so refresh broadcasts
 * sent while the screen is paused are not received here.
 */
package com.garvivex.android.checkinapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.adapter.HistoryTicketListAdapter;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.util.RegisterReceiverUtil;

import java.util.ArrayList;

public class HistoryActivity extends BaseActivity {
	private ListView tickets_list_view;
	/**
	 * The initial empty list is replaced in loadHistory by a reference to app_state's history
	 * list.
	 */
	private ArrayList<Ticket> ticket_list = new ArrayList<Ticket>();
	private HistoryTicketListAdapter ticket_list_adapter;
	private HistoryListener broadcast_listener;
	private boolean listener_is_registered;

	private TextView empty_view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tickets_list_view = (ListView) findViewById(R.id.ticketsList);
		tickets_list_view.setSelector(R.drawable.list_item_selector);

		empty_view = (TextView) findViewById(R.id.empty_view);

		broadcast_listener = new HistoryListener();

		loadHistory();
	}

	private void loadHistory() {
		// No copy is made, so the adapter reads app_state's own list; this is why reloadData can
		// show later changes to that list by notifying the adapter without rebuilding it.
		ticket_list = app_state.checkin_ticket_history;
		ticket_list_adapter = new HistoryTicketListAdapter(
				HistoryActivity.this, R.layout.checkinapp_ticket_history_list_item,
				ticket_list);
		tickets_list_view.setAdapter(ticket_list_adapter);

		// Checking the adapter rather than the field keeps the empty label in step with what the
		// list view actually shows.
		if (ticket_list_adapter.isEmpty()) {
			empty_view.setVisibility(View.VISIBLE);
		} else {
			empty_view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		app_state.context = this;

		// The flag stops a second registration on repeated resumes, and it lets onPause skip
		// unregistering when nothing was registered.
		if (!listener_is_registered) {
			RegisterReceiverUtil.registerBroadcastReceiver(HistoryActivity.this,
					broadcast_listener, new IntentFilter(
							"com.garvivex.android.checkinapp.REFRESH_HISTORY"),
					true);
			
			listener_is_registered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (listener_is_registered) {
			unregisterReceiver(broadcast_listener);
			listener_is_registered = false;
		}
	}

	protected int getLayoutResourceId() {
		return R.layout.checkinapp_history;
	}

	protected class HistoryListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiving_context, Intent intent) {
			// The action is checked again, so only the refresh action triggers a rebuild of the
			// list.
			if (intent.getAction().equals(
					"com.garvivex.android.checkinapp.REFRESH_HISTORY")) {
				loadHistory();
			}
		}
	}

	public void reloadData() {
		ticket_list_adapter.notifyDataSetChanged();
	}
}
