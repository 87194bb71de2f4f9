package com.garvivex.android.common.model;

/**
 * Representation of an error returned by the GarviVex API when making server requests
 */
public class GarviVexError {

    /**
     * Holds the nested error details and stays null when the response has none.
     */
    public GarviVexErrorObject error;

}
