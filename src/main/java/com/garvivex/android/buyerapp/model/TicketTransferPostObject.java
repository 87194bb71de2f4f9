/*
 * Request body for transferring a ticket, holding its id, the method, the recipient and their name
 * and email.
 */
package com.garvivex.android.buyerapp.model;

public class TicketTransferPostObject {
    public String ticket_id;
    public String method;
    public String transfer_to;
    public String first_name;
    public String last_name;
    public String email_address;
}
