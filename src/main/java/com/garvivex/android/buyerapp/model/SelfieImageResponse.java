/*
 * Pairs a ticket with its selfie Bitmap so the two can be handled as one result.
 */
package com.garvivex.android.buyerapp.model;

import android.graphics.Bitmap;

import com.garvivex.android.common.model.Ticket;

public class SelfieImageResponse {
    public Ticket ticket;
    public Bitmap image;

    public SelfieImageResponse(Ticket ticket, Bitmap image) {
        this.ticket = ticket;
        this.image = image;
    }
}
