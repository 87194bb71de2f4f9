package com.garvivex.android.common.model;

/**
 * Class for a response from the API that may be empty. Whenever a response is expected be empty
 * but a response mapping is still required then this should be used.
 */
public class EmptyResponse {

    // Is Empty indicates that the response is empty. Whenever this class is instantiated this
    // value will be true
    public Boolean isEmpty;

    /**
     * Every instance starts with isEmpty true, and nothing in this class sets it back to false.
     */
    public EmptyResponse() {
        isEmpty = true;
    }
}
