/*
 * Holds one event and its performances, copying the event's timezone onto each performance when
 * the list is set so their local-time formatting uses it.
 */
package com.garvivex.android.checkinapp.model;

import java.util.ArrayList;

public class Event {
	public String id;
	
	public String slug;

	public String name;

	public String timezone;
	
	public boolean is_draft;

	private ArrayList<Performance> performances;
	
	public ArrayList<Performance> getPerformances()
	{
		return this.performances;
	}

	public void setPerformances(ArrayList<Performance> performances)
	{
		for (Performance p: performances)
			p.timezone = this.timezone;
		
		this.performances = performances;
	}

	
	/**
	 * Linear scan that returns null when no id matches and the last match when ids repeat.
	 */
	public Performance getPerformance(String id)
	{
		Performance p = null;
		
		for (Performance current_p: this.performances) {
			if (current_p.id.equals(id))
				p = current_p;
		}
		
		return p;
	}	
}
