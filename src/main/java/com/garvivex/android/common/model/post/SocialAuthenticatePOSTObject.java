package com.garvivex.android.common.model.post;

/**
 * Class for the API POST object for the Social Authenticate endpoint
 */
public class SocialAuthenticatePOSTObject {

    /**
     * Every field is a string and stays null unless set before posting.
     */
    public String request_token;
    public String action_to_perform;
    public String on_complete;
    public String callback_params;
    public String social_connection_id;

    public String service;
}
