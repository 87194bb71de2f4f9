/*
 * Request body for checking in one ticket by id and redeem method.
 */
package com.garvivex.android.buyerapp.model;

public class TicketCheckinPostObject {
    public String ticket_id;
    public String redeem_method;
}
