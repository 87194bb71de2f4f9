/*
 * Holds a list of events in its single field.
 */
package com.garvivex.android.checkinapp.model;

import java.util.ArrayList;

public class EventList {

	public ArrayList<Event> events;
}
