/*
 * Shows the ticket page for a ticket that is ready for a selfie. The constructor wires up a
 * check-in button that gets a photo, an FAQ link, and a transfer button when the layout has one.
 * The photo comes from the camera when AppState reports one, and from the gallery otherwise.
 * Either request is started on the hosting TicketDetailActivity, so the result returns to that
 * activity's onActivityResult and not to this view.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera.CameraInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketTransferActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.activity.FrequentlyAskedQuestionsActivity;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.ui.TLButton;
import com.garvivex.android.common.ui.TLTextView;
import com.garvivex.android.common.util.ImageHandler;

import java.io.File;

public class SelfieReady extends LinearLayout {
	private TicketDetailActivity context;
	private AppState app_state = AppState.getInstance();
	private Ticket ticket;
	private Performance performance;
	private TLButton transfer_btn;
	
	public SelfieReady(Context context, Performance performance, Ticket ticket) {
		super(context);
		// The cast ties this view to TicketDetailActivity; any other Context throws here.
		this.context = (TicketDetailActivity) context;
		this.ticket = ticket;
		this.performance = performance;
		this.context.getLayoutInflater().inflate(R.layout.ticket_detail_selfie_ready, this, true);
		
		TLButton check_in_button = (TLButton) findViewById(R.id.preview_check_in_btn);
		check_in_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app_state.getHasCamera()) {
			    Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // With EXTRA_OUTPUT set below, the camera app saves the full photo to this file,
			    // named from the ticket's temp filename, instead of returning a thumbnail.
			    File dest_file = ImageHandler.getFile(SelfieReady.this.context, ticket.getTempFilename(), false);
			    // Ask for the front camera when the device has one.
			    if (app_state.getHasFrontCamera())
			    	camera_intent.putExtra("android.intent.extras.CAMERA_FACING", CameraInfo.CAMERA_FACING_FRONT);
			    // The grant flags let the camera app write to the content URI, which it could not
			    // reach otherwise.
			    camera_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			    // The authority must match a FileProvider declared in the app manifest, or
			    // getUriForFile throws IllegalArgumentException.
			    camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(SelfieReady.this.context, "com.garvivex.android.checkinapp.fileprovider", dest_file));
			    // Request code 100 marks a camera capture, while the gallery pick below uses 300,
			    // so the activity can tell the two results apart.
			    SelfieReady.this.context.startActivityForResult(camera_intent, 100);
				} else {
					// With no camera, the user picks an existing image from external media storage
					// instead.
					Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					SelfieReady.this.context.startActivityForResult(pickPhotoIntent, 300);
				}
			}
		});
		
		TLTextView ticket_faq_text = (TLTextView) findViewById(R.id.selfie_ticket_faq_text);
		ticket_faq_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FrequentlyAskedQuestionsActivity.class);
				context.startActivity(intent);
			}
		});
		
		transfer_btn = (TLButton) findViewById(R.id.transfer_button);
		// findViewById returns null when the layout has no transfer button, so the listener is
		// attached only when the button exists.
		if (transfer_btn != null) {
			transfer_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, TicketTransferActivity.class);
					// TicketTransferActivity gets the performance and ticket ids as extras named
					// performance_id and ticket_id.
					intent.putExtra("performance_id", performance.performance_id);
					intent.putExtra("ticket_id", ticket.ticket_id);
					context.startActivity(intent);
				}
			});
		}
	}
}
