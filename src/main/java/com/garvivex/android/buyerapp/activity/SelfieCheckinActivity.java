/*
 * Copies a ticket's temporary camera image to its selfie file, then posts a "selfie" check-in for
 * that ticket to the server and stores the returned ticket in app state. On create it looks up the
 * ticket from the ticket_id and performance_id extras, shows a progress dialog and runs the save
 * and then the check-in. A failed save shows a Retry dialog that returns to the camera. A failed
 * request shows the inline error view, whose Retry repeats the save and the check-in. Each exit
 * deletes the temp and decoded files and sets a result: 201 goes back to the detail screen and 202
 * to the camera.
 */
package com.garvivex.android.buyerapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.buyerapp.model.TicketCheckinPostObject;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLTextView;
import com.garvivex.android.common.util.DialogHandler;
import com.garvivex.android.common.util.ImageHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SelfieCheckinActivity extends BaseActivity {
	
	private View error_view;
	private TLTextView error_title, error_message;
	private TLButton retry_btn, cancel_btn;
	private Runnable confirm_action, cancel_action;

	private Ticket ticket;
	private Performance performance;
	private String ticket_id, performance_id;
	
	{
		// The Retry of the save-failure dialog finishes with result 202, so the caller opens the
		// camera again; the cancel action does nothing.
		confirm_action = new Runnable() { public void run() { goBackToCamera(); } };
		cancel_action = new Runnable() { @Override public void run() { } };
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle("SELFIE");
		app_state.last_branch = Constants.AppBranch.buyer;
		
		error_view = (View) findViewById(R.id.checkin_error_view);
		// Stays hidden until a check-in request fails.
		error_view.setVisibility(View.INVISIBLE);
		
		error_title = (TLTextView) findViewById(R.id.checkin_error_title);
		error_message = (TLTextView) findViewById(R.id.checkin_error_message);
		
		retry_btn = (TLButton) findViewById(R.id.checkin_error_retry_btn);
		// Retry repeats the whole path from saving the selfie, the same steps onCreate runs at its
		// end.
		retry_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				error_view.setVisibility(View.INVISIBLE);
				app_state.showProgressDialog("Checking in ticket...");
				if (saveSelfieImage()) {
					checkinTicket();
				} else {
					app_state.dismissProgressDialog();
				}
			}
		});
		
		cancel_btn = (TLButton) findViewById(R.id.checkin_error_cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel also deletes the saved selfie, then leaves with 201, so the detail screen
				// reloads the ticket as it is.
				deleteSelfieFile();
				goBackToDetail();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		// Both ids are needed: every later step dereferences the ticket found from them.
		ticket_id = extras.getString("ticket_id");
		performance_id = extras.getString("performance_id");
		performance = app_state.getUserTicketPerformance(performance_id);
		ticket = app_state.getUserTicket(performance, ticket_id);
		
		app_state.showProgressDialog("Checking in ticket...");
		if (saveSelfieImage()) {
			checkinTicket();
		} else {
			app_state.dismissProgressDialog();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app_state.context = this;
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_selfie_checkin;
	}
	
	@Override
	public void onBackPressed() {
		deleteDecodedSelfieFile();
		deleteTempFile();
		// Back behaves exactly like goBackToCamera, so the detail screen reopens the camera.
		setResult(202, new Intent());
		finish();
	}
	
	protected boolean saveSelfieImage() {
		// Reads the temp image and writes it under the ticket's selfie filename with the flag
		// true. Success also requires that file to exist afterwards, so a write that reports
		// success but leaves no file still counts as a failure.
		Bitmap temp = ImageHandler.getImage(this, ticket.getTempFilename(), false);
		boolean ret = ImageHandler.writeToImage(this, ticket.getFilename(), temp, true)
				&& ImageHandler.getFile(this, ticket.getFilename(), true).exists();
		if (!ret) {
			// The dialog is dismissed here, before the Retry dialog appears, because callers go
			// straight on without showing anything else.
			app_state.dismissProgressDialog();
			showConfirmError("Error", "Could not save selfie file!");
		}
		return ret;
	}
	
	private void deleteTempFile() {
		if (!ImageHandler.deleteFile(this, ticket.getTempFilename(), false))
			Log.d("com.garvivex.android", "Could not cleanup temporary image file");
	}
	private void deleteSelfieFile() {
		if (!ImageHandler.deleteFile(this, ticket.getFilename(), true))
			Log.d("com.garvivex.android", "Could not delete selfie file.");
	}
	private void deleteDecodedSelfieFile() {
		// Uses the selfie filename with the flag false, while deleteSelfieFile passes true, so the
		// two methods are separate deletions.
		if (!ImageHandler.deleteFile(this, ticket.getFilename(), false)) {
			Log.d("com.garvivex.android", "Could not cleanup temp decoded file.");
		}
	}
	
	protected void goBackToDetail() {
		deleteDecodedSelfieFile();
		deleteTempFile();
		// 201 makes TicketDetailActivity reload the ticket from app state and restart itself.
		setResult(201, new Intent());
		finish();
	}
	
	protected void goBackToCamera() {
		deleteDecodedSelfieFile();
		deleteTempFile();
		setResult(202, new Intent());
		finish();
	}

	/**
	 * Checks the ticket in on the server and keeps the ticket it answers; a failure shows the
	 * error view, whose Retry runs this again.
	 */
	private void checkinTicket(){
		TicketCheckinPostObject post_object = new TicketCheckinPostObject();
		post_object.ticket_id = ticket.ticket_id;
		// The body repeats the ticket id that is also passed as the path argument.
		post_object.redeem_method = "selfie";

		// The request is wrapped in a Runnable so that connection.makeRequest decides when it
		// runs; adding it to compositeDisposable lets it be disposed when the screen goes away.
		Runnable request = () -> compositeDisposable.add(RetrofitClient.INSTANCE.getInstance(getApplication())
				.create(ServerApi.class)
				.checkinTicket(ticket.ticket_id, post_object)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(checked_in_ticket -> {
					// The server's ticket replaces the cached one under this performance, so the
					// detail screen sees the checked-in state when it reloads on 201.
					app_state.setUserTicket(performance.performance_id, checked_in_ticket);
					app_state.dismissProgressDialog();
					goBackToDetail();
				}, error -> {
					GarviVexRequestException exception = new GarviVexRequestException(error);
					Runnable show_error = () -> {
						error_title.setText("Check-In Failed");
						error_message.setText(exception.getErrorMessage());
						error_view.setVisibility(View.VISIBLE);
					};
					RequestFailureHandler handler = new RequestFailureHandler(this, exception, show_error);
					// Connection errors and other failures both end in the same inline error view,
					// so Retry covers both.
					handler.setConnectionErrorHandler(show_error);
					handler.run();
				}));

		connection.makeRequest(this, request, true, false);
	}
	
	private void showConfirmError(String title, String message) {
		// Only the Retry button has a label; the second label is empty.
		DialogHandler.showConfirmDialog(this, title, message, "Retry", "", confirm_action, cancel_action, false);
	}
	
	
}
