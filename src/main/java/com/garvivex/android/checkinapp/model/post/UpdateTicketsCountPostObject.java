package com.garvivex.android.checkinapp.model.post;

import java.util.ArrayList;

/**
 * Body of the check-in totals POST: the performances whose redeemed and sold counts are summed.
 */
public class UpdateTicketsCountPostObject {
    public ArrayList<String> performance_ids;
}
