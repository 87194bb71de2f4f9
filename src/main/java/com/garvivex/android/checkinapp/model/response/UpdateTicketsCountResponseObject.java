package com.garvivex.android.checkinapp.model.response;

/**
 * Totals over the selected performances: tickets redeemed so far and tickets sold. A missing
 * value reads as 0.
 */
public class UpdateTicketsCountResponseObject {
    public int redeemed;
    public int sold;
}
