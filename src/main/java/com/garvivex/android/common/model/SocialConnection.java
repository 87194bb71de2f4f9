package com.garvivex.android.common.model;

/**
 * Class for the API response objects for the Social Connection endpoint
 */
public class SocialConnection {

    /**
     * SocialConnectionRequestListener reads user_id and email_address; a null user_id there means
     * no Garvivex user is linked.
     */
    public String user_id;
    public String email_address;

    public String id;
    public String identifier;
    public String full_name;
    public String screen_name;
    public String profile_url;
    public String type;
    public String access_token;
    public String access_token_expires;
    public String access_token_secret;

    public String avatar_url;
    public String insecure_avatar_url;
}
