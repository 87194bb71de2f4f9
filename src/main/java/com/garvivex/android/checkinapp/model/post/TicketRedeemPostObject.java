package com.garvivex.android.checkinapp.model.post;

import java.util.ArrayList;

/**
 * Body of the check-in redeem POST: the tickets to redeem and how they were redeemed (for
 * example "Android-Seller"). Both fields stay null until set.
 */
public class TicketRedeemPostObject {
    public ArrayList<String> ticket_ids;
    public String redeem_method;
}
