/*
 * Shows a performance's tickets in a paged view, one page per ticket, and drives the selfie
 * check-in for the selected ticket. Changing pages updates the selected index, the current ticket
 * and the screen title, which comes from the ticket's state. It also broadcasts GET_SELFIE,
 * RESUME_ANIMATION and PAUSE_ANIMATION intents carrying the index. A camera picture (request 100)
 * or a gallery pick (request 300) is written to the ticket's temp file, and then
 * SelfieCheckinActivity runs under request 200. Its result 202 reopens the camera, and 201
 * restarts this screen with the refreshed ticket. The ticket, ticket_id, performance and
 * performance_id fields are inherited and reloaded from app state on each resume.
 */
package com.garvivex.android.buyerapp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.garvivex.android.buyerapp.view.ticketdetail.TicketDetailPagerAdapter;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.ui.viewpagerindicator.TabPageIndicator;
import com.garvivex.android.common.util.DialogHandler;
import com.garvivex.android.common.util.ImageHandler;

import java.io.File;

public class TicketDetailActivity extends TransferBaseActivity implements ViewPager.OnPageChangeListener {
	
	private TicketDetailPagerAdapter pager_adapter;
	private int selected_index;
	private TabPageIndicator page_indicator;
	private ViewPager view_pager;
	
	private Runnable confirm_action, cancel_action;
	{
		// Both dialog actions are empty, so dismissing the write-error dialog just leaves the user
		// on this screen.
		confirm_action = new Runnable() { public void run() { } };
		cancel_action = new Runnable() { public void run() { } };
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle("TICKET DETAILS");

		Bundle extras = getIntent().getExtras();
		ticket_id = extras.getString("ticket_id");
		performance_id = extras.getString("performance_id");
		performance = app_state.getUserTicketPerformance(performance_id);
		// The ticket comes from this performance, and getTicketIndex relies on that to find its
		// page.
		ticket = app_state.getUserTicket(performance, ticket_id);
		
		//Ensure view pager populates at the correct index.
		selected_index = getTicketIndex();
		
		//Init Pager adapter
		pager_adapter = new TicketDetailPagerAdapter(this, performance, selected_index);
		
		//Init viewpager
		this.view_pager = (ViewPager) super.findViewById(R.id.ticket_detail_view_pager);
		this.view_pager.setAdapter(this.pager_adapter);
		
		//Init page indicator
		this.page_indicator = (TabPageIndicator) findViewById(R.id.ticket_detail_page_indicator);
		this.page_indicator.setViewPager(view_pager);
		this.page_indicator.setOnPageChangeListener(this);
		// Moves the pager to the ticket's page. Without this step the pager would open on page 0
		// whatever ticket was passed in.
		this.page_indicator.setCurrentItem(selected_index);
		// The first page is not "selected" by the pager, so its title is set here.
		updatePageTitle();
		
		this.enableBackButton();
	}
	
	/**
	 * Does a linear scan by ticket_id and keeps the last match, returning 0 when nothing matches.
	 * For example, with tickets [A, B, C] and ticket B it returns 1; with a ticket that is not in
	 * the list it returns 0, the first page.
	 */
	private int getTicketIndex() {
		int ticket_index = 0;
		for (int i=0; i<performance.tickets.size(); ++i) {
			if (ticket.ticket_id.equals(performance.tickets.get(i).ticket_id))
				ticket_index = i;
		}
		return ticket_index;
	}
	
	/**
	 * int state
	 * 		SCROLL_STATE_DRAGGING - scrolling by finger drag
	 * 		SCROLL_STATE_SETTLING - moving towards new selected Item
	 * 		SCROLL_STATE_IDLE - selected view is fully visible.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// Once the pager has settled, the pages are asked at selected_index to fetch the selfie
		// and to resume animation. A drag pauses animation with a broadcast that carries no index.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			Intent get_selfie = new Intent().setAction("com.garvivex.android.checkinapp.GET_SELFIE");
			get_selfie.putExtra("selected_index", selected_index);
			sendBroadcast(get_selfie);
			
			Intent resume_anim = new Intent().setAction("com.garvivex.android.checkinapp.RESUME_ANIMATION");
			resume_anim.putExtra("selected_index", selected_index);
			sendBroadcast(resume_anim);
			
			updatePageTitle();
			
		} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			sendBroadcast(new Intent().setAction("com.garvivex.android.checkinapp.PAUSE_ANIMATION"));
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		this.selected_index = position;
		// The position indexes performance.tickets directly, so the pager's pages must follow the
		// order of that list.
		this.ticket = this.performance.tickets.get(position);
		this.ticket_id = this.ticket.ticket_id;
		updatePageTitle();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 100 comes from openCamera, which had the camera save straight into the temp
		// file. The picture is read back adjusted and written over the same temp file before
		// check-in.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			//Handle original camera output
			Bitmap img = ImageHandler.getAdjustedImage(this, ticket.getTempFilename(), false, true, false);
			boolean success = ImageHandler.writeToImage(this, ticket.getTempFilename(), img, false);
			// Recycled after the write; img must not be used after this line. A picture that could not
			// be read is null, and the failed write shows the error dialog.
			if (img != null) {
				img.recycle();
			}
			if (!success) {
				app_state.dismissProgressDialog();
				DialogHandler.showConfirmDialog(this, "Error", "Could not write temp file!", "Ok", "", confirm_action, cancel_action, false);
				return;
			} else {
				goToCheckin();
				return;
			}
			
		} else if (requestCode == 300 && resultCode == RESULT_OK && data != null) {
			//Handle photo picked from gallery
			String filePath = null;
			// For request 300, data carries the content URI of the picked image.
			Uri selectedImage = data.getData();
			String[] fromFilePathColumn = { MediaStore.Images.Media.DATA };
			// Resolves the picked content URI to a file path through the MediaStore DATA column,
			// reading the first row only. No cursor, no row or no such column leaves no path.
			Cursor cursor = getContentResolver().query(selectedImage, fromFilePathColumn, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(fromFilePathColumn[0]);
				if (cursor.moveToFirst() && columnIndex >= 0) {
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
			}
			// decodeFile yields null if there is no path or the file cannot be decoded. The result
			// of writeToImage alone decides between the error dialog and check-in.
			Bitmap bitmap = filePath != null ? BitmapFactory.decodeFile(filePath) : null;
			boolean success = ImageHandler.writeToImage(this, ticket.getTempFilename(), bitmap, false);
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (!success) {
				app_state.dismissProgressDialog();
				DialogHandler.showConfirmDialog(this, "Error", "Could not write temp file!", "Ok", "", confirm_action, cancel_action, false);
				return;
			} else {
				goToCheckin();
				return;
			}
			
		} else if (requestCode == 200) {
			// Request 200 is SelfieCheckinActivity. Result 202 (failed save, or back) reopens the
			// camera. Result 201 (check-in done, or cancel) reloads the ticket and restarts this
			// activity so its pages are rebuilt from the new state. Any other result code does
			// nothing.
			if (resultCode == 202) {
				openCamera();
			} else if (resultCode == 201) {
				this.ticket = this.app_state.getUserTicket(this.performance, this.ticket_id);
				Intent i = new Intent(this, TicketDetailActivity.class);
				i.putExtra("performance_id", this.performance.performance_id);
				i.putExtra("ticket_id", this.ticket.ticket_id);
				startActivity(i);
				this.finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app_state.context = this;
		
		// The performance, ticket and index are reloaded on every resume, so changes stored in app
		// state elsewhere, such as a check-in, are shown.
		performance = app_state.getUserTicketPerformance(performance_id);
		ticket = app_state.getUserTicket(performance, ticket_id);
		selected_index = getTicketIndex();
		
		app_state.last_buyer_intent = getIntent();		
		app_state.last_branch = Constants.AppBranch.buyer;
		
		Intent resume_anim = new Intent().setAction("com.garvivex.android.checkinapp.RESUME_ANIMATION");
		resume_anim.putExtra("selected_index", selected_index);
		sendBroadcast(resume_anim);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Intent i = getIntent();
		// Writes the ticket currently paged to into the launch intent, so reopening through
		// last_buyer_intent shows that ticket and not the one first launched.
		i.putExtra("ticket_id", ticket.ticket_id);
		app_state.last_buyer_intent = i;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SELECTED_TICKET_INDEX", selected_index);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		selected_index = savedInstanceState.getInt("SELECTED_TICKET_INDEX");
		// Depends on performance being set in onCreate, which runs earlier; the saved index must
		// still be within the range of performance.tickets.
		ticket = performance.tickets.get(selected_index);
		ticket_id = ticket.ticket_id;
		page_indicator.setCurrentItem(selected_index);
	}
	
	@Override
	public void onBackPressed() {
		// Back starts the list screen without finishing this activity.
		startActivity(new Intent(TicketDetailActivity.this, TicketListActivity.class));
	}
	

	// ================= SELFIE FUNCTIONS ==========================
	
	private void updatePageTitle() {
		// Each handled state gets its own title; any other state falls to the default "TICKET
		// DETAILS".
		Constants.TicketState state = this.ticket.getTicketState(this, this.performance);
		
		switch (state) {
			case TicketState_Refunded:
				this.setTitle("REFUNDED TICKET");
				break;
				
			case TicketState_Performance_Not_Selfie:
				this.setTitle("VALID TICKET");
				break;

			case TicketState_Transferred_Not_Redeemed:
				this.setTitle("SENT TICKET");
				break;

			case TicketState_Not_Your_Ticket:
				this.setTitle("TICKET SENT");
				break;
				
			case TicketState_Redeemed_With_Selfie:
				this.setTitle("THIS IS YOUR TICKET");
				break;

			case TicketState_Redeemed_With_Selfie_Pending:
				this.setTitle("\"BOP-BEEP-BOOP\"");
				break;

			case TicketState_Redeemed_Selfie_Not_Found:
				this.setTitle("MISSING TICKET");
				break;

			default: this.setTitle("TICKET DETAILS");
				break;
		}
	}
	
	private void openCamera() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes straight to the ticket's temp file, the one read under request 100, through
		// the app's FileProvider (as SelfieReady asks for the first picture).
		File file = ImageHandler.getFile(this, this.ticket.getTempFilename(), false);
		// The authority string has to match the app's declared FileProvider, or getUriForFile
		// throws.
		Uri uri = FileProvider.getUriForFile(this, "com.garvivex.android.checkinapp.fileprovider", file);
		takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		if (app_state.getHasFrontCamera()) {
			// A non-standard extra that asks for the front camera; camera apps may honour it or
			// ignore it.
			takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", CameraInfo.CAMERA_FACING_FRONT);
		}
		// The result comes back in onActivityResult as request 100.
		startActivityForResult(takePictureIntent, 100);
	}
	
	private void goToCheckin() {
		Intent selfie = new Intent(TicketDetailActivity.this, SelfieCheckinActivity.class);
		selfie.putExtra("performance_id", this.performance.performance_id);
		selfie.putExtra("ticket_id", this.ticket.ticket_id);
		// The result comes back as request 200, with code 201 or 202.
		startActivityForResult(selfie, 200);
	}
	
	
	@Override
    protected int getLayoutResourceId() {
		return R.layout.activity_ticket_detail;
	}

}
