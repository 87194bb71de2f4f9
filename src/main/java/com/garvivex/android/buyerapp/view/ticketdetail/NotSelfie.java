/*
 * Shows a ticket's QR code with a transfer button on the ticket-detail screen. The constructor
 * encodes the ticket's QR value into a bitmap through QREncoder and puts it in the qr_code image.
 * When the layout has a transfer button, it is wired to open TicketTransferActivity with the
 * performance and ticket ids.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.WriterException;
import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.activity.TicketTransferActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.buyerapp.services.QREncoder;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.ui.TLButton;

public class NotSelfie extends RelativeLayout {
    private Ticket ticket;
    private TicketDetailActivity context;
    private TLButton transfer_btn;
    private Performance performance;


    /**
     * Passed to the encoder as both the width and the height, so the requested code is square.
     */
    private static final int TEL_QR_CODE_TARGET_WIDTH = 200;

    public NotSelfie(Context context, Performance performance, Ticket ticket) {
        super(context);
        this.context = (TicketDetailActivity) context;
        this.ticket = ticket;
        this.performance = performance;
        LayoutInflater inflater = this.context.getLayoutInflater();
        inflater.inflate(R.layout.ticket_detail_not_selfie, this, true);


        ImageView qr_code_view = (ImageView) findViewById(R.id.qr_code);
        try {
            // encodeAsBitmap returns null for a null value or one it cannot encode, and that null
            // goes straight to the image view.
            Bitmap qr_bitmap = QREncoder.encodeAsBitmap(ticket.qr_code_value, TEL_QR_CODE_TARGET_WIDTH);
            qr_code_view.setImageBitmap(qr_bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        transfer_btn = (TLButton) findViewById(R.id.transfer_button);
        // The null check lets a layout without transfer_button use this view; the ids are read
        // from the fields at click time, not at construction.
        if (transfer_btn != null) {
            transfer_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NotSelfie.this.context, TicketTransferActivity.class);
                    intent.putExtra("performance_id", NotSelfie.this.performance.performance_id);
                    intent.putExtra("ticket_id", NotSelfie.this.ticket.ticket_id);
                    NotSelfie.this.context.startActivity(intent);
                }
            });
        }
    }
}
