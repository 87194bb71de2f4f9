/*
 * Holds a list of tickets in its single field.
 */
package com.garvivex.android.checkinapp.model;

import com.garvivex.android.common.model.Ticket;

import java.util.ArrayList;

public class TicketList {

	public ArrayList<Ticket> tickets;
}
