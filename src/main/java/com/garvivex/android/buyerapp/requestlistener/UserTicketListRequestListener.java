/*
 * Loads the user's performances and tickets into a TicketListActivity. The given Context is cast
 * to that activity, so the listener can only be built from it. On success the list goes into
 * AppState, then into the screen's adapter, then into the database. On a connection error the
 * database copy is shown with a no-connection header, or a no-connection footer if that copy is
 * empty. Each screen update ends the pull-to-refresh indicator and starts a background task that
 * deletes files in the app files directory that match no ticket in the current list.
 */
package com.garvivex.android.buyerapp.requestlistener;

import android.content.Context;
import android.os.AsyncTask;

import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.buyerapp.adapter.UserTicketListAdapter;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.buyerapp.model.UserTicketsResponse;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.DatabaseHelper;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Request listener that loads the user's ticket list into the ticket list screen.
 **/
public class UserTicketListRequestListener implements RequestListener<UserTicketsResponse> {

    private TicketListActivity context;
    private AppState app_state = AppState.getInstance();
    /**
     * The constructor always overwrites this default. The value is handed to RequestFailureHandler
     * on each failure.
     */
    private boolean suppress_notifications = true;
    private DatabaseHelper db_helper;

    public UserTicketListRequestListener(Context context, boolean suppress_notifications) {
        // Any other kind of Context throws ClassCastException here.
        this.context = (TicketListActivity) context;
        this.db_helper = DatabaseHelper.getInstance(this.context);
        this.suppress_notifications = suppress_notifications;
    }

    @Override
    public void onRequestFailure(Throwable request_error) {
    	final GarviVexRequestException request_exception = new GarviVexRequestException(request_error);
    	// The general failure callback only ends the pull-to-refresh indicator.
    	RequestFailureHandler handler = new RequestFailureHandler(this.context, request_exception, new Runnable() {
            @Override
            public void run () {
                context.ptr_layout.setRefreshComplete();
            }
        });
    	handler.setSuppressNotifications(suppress_notifications);
    	// Without a connection, fall back to the locally stored ticket list
    	handler.setConnectionErrorHandler(new Runnable() {
    		@Override
    		public void run() {
                app_state.had_connection_error = true;
                ArrayList<Performance> db_list = db_helper.getUserTicketList();
                context.clearHeaderFooter();
                // With an empty stored list, the adapter, AppState and the image cleanup are left
                // untouched, and only the footer changes.
                if (db_list.size() <= 0) {
                    context.addNoConnectionEmptyFooter();
                } else {
                    updateUserTicketList(db_list);
                    // Added after updateUserTicketList because that method clears headers and
                    // footers, which would remove a header added earlier.
                    context.addNoConnectionHeader();
                }
                
                // In the non-empty case updateUserTicketList has already ended the refresh, so
                // this repeats it for both branches.
                context.ptr_layout.setRefreshComplete();
            }
    	});
    	handler.run();
    }

    @Override
    public void onRequestSuccess(UserTicketsResponse result) {
        app_state.had_connection_error = false;
        app_state.setUserTicketPerformanceList(result.user_tickets);
        // The screen gets the list read back from AppState rather than result.user_tickets, so it
        // shows whatever AppState holds after the set.
        updateUserTicketList(app_state.getUserTicketPerformanceList());
        
        app_state.setLastUpdatedUserTicketList(new Date());
        // Stored after the screen update, because context.performance_list is only assigned inside
        // updateUserTicketList. This saved copy is what the connection-error fallback reads.
        db_helper.storeUserTicketList(context.performance_list);
    }
    
    private void updateUserTicketList(ArrayList<Performance> performance_list) {
        // Clears the stale flag that a successful transfer sets.
        app_state.performance_list_needs_refresh = false;
        app_state.setUserTicketPerformanceList(performance_list);
        context.performance_list = performance_list;
        
        // The first load creates the adapter with the application context. Later loads swap its
        // list and notify it, so the view keeps its adapter.
        if (context.listAdapter == null) {
            context.listAdapter = new UserTicketListAdapter(context.getApplicationContext(), context.performance_list);
            context.expListView.setAdapter(context.listAdapter);
        } else {
            context.listAdapter.performance_list = context.performance_list;
            context.listAdapter.notifyDataSetChanged();
        }
        
        app_state.dismissProgressDialog();
        
        context.clearHeaderFooter();
        if (context.performance_list.isEmpty()) {
            context.addEmptyFooter();
        }
        
        context.ptr_layout.setRefreshComplete();
        
        // The task keeps a reference to this same list and scans it on a background thread.
        new ImageCleanupTask(context.performance_list).execute();
    }
    
    /**
     * This task will clean up any lingering images that may no longer be used.
     */
    class ImageCleanupTask extends AsyncTask<String, Void, Void> {
        
        private final ArrayList<Performance> current_list;
        
        public ImageCleanupTask(final ArrayList<Performance> current_list) {
            this.current_list = current_list;
        }
        
        @Override
        protected Void doInBackground(String... none) {
            // Lists only the top level of the files directory, and directories are skipped.
            File img_dir = new File(context.getFilesDir(), "/");
            File[] files = img_dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.isDirectory()) {
                        // Every ".jpg" in the name is removed, so "abc.jpg" becomes "abc". A file
                        // without that suffix keeps its full name and is deleted unless a ticket
                        // id equals it exactly.
                        String ticket_id = f.getName().replace(".jpg", "");
                        Ticket ticket = this.getTicket(ticket_id);
                        if (ticket == null) { f.delete(); }
                    }
                }
            }
            
            return null;
        }
        
        /**
         * Scans every ticket of every performance for each file, keeping the last match, and
         * returns null when no ticket has this id.
         */
        private Ticket getTicket(final String ticket_id) {
            Ticket ticket = null;
            for (Performance p : this.current_list) {
                for (Ticket t : p.tickets) {
                    if (t.ticket_id.equals(ticket_id)) {
                        ticket = t;
                    }
                }
            }            
            return ticket;
        }
    }

    public boolean isSuppressNotifications() {
		return suppress_notifications;
	}

	/**
	 * The value is read in onRequestFailure, so a change affects only failures that arrive
	 * afterward.
	 */
	public void setSuppressNotifications(boolean suppress_notifications) {
		this.suppress_notifications = suppress_notifications;
	}

}
