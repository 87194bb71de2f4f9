package com.garvivex.android.checkinapp.model.response;

import com.garvivex.android.checkinapp.model.EventList;

/**
 * Wraps the organization's event list, which the API sends under "response".
 */
public class EventListResponseObject {
    public EventList response;
}
