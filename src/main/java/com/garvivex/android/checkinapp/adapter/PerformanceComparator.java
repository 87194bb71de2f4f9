/*
 * Orders performances by start time, earliest first, by comparing the Date parsed from each
 * start_utc string.
 */
package com.garvivex.android.checkinapp.adapter;

import com.garvivex.android.checkinapp.model.FlattenedPerformance;

import java.util.Comparator;

public class PerformanceComparator implements Comparator<FlattenedPerformance> {

    @Override
    public int compare(FlattenedPerformance o1, FlattenedPerformance o2) {

        return o1.startUtcDate().compareTo(o2.startUtcDate());
    }

}
