package com.garvivex.android.common.model;

import java.util.LinkedHashMap;

/**
 * Representation of the error object returned from the API. See APIDocs for details on possible
 * errors that will be returned from requests to the API.
 */
public class GarviVexErrorObject {

    public String code;
    /**
     * Extra string details, kept in the order they were inserted.
     */
    public LinkedHashMap<String, String> info;
    public String locale;
    public String message;
    public String status;

}
