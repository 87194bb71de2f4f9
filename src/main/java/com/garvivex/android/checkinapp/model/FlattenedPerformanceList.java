/*
 * A labeled group of performances whose type names its section, with "upcoming" and "past" read by
 * the list adapter; the list starts empty.
 */
package com.garvivex.android.checkinapp.model;

import java.util.ArrayList;

public class FlattenedPerformanceList {
	public String label;
	
	public String type;
	
	public ArrayList<FlattenedPerformance> performances;
	
	public FlattenedPerformanceList ()
	{
		this.performances = new ArrayList<FlattenedPerformance>();
	}
}
