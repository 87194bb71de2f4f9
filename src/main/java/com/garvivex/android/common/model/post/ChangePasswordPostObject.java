package com.garvivex.android.common.model.post;

/**
 * Class for POST-ing to change a User's password via the API
 */
public class ChangePasswordPostObject {

    /**
     * The only field sent when posting a password change.
     */
    public String password;

}
