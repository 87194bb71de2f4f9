/*
 * Server response holding the user's tickets grouped by performance.
 */
package com.garvivex.android.buyerapp.model;

import java.util.ArrayList;

public class UserTicketsResponse {
    public ArrayList<Performance> user_tickets;
}
