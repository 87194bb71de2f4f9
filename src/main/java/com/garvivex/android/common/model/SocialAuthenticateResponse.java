package com.garvivex.android.common.model;

/**
 * Class for the API response objects for the Authenticate Social endpoint
 */
public class SocialAuthenticateResponse {

    // Was the authentication successful
    public Boolean success;
    // The token returned if the authentication was successful
    public String token;
    // The social service used for the authentication
    public String service;
    // The user that had the social connection
    public User user_data;


}
