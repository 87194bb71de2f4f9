/*
 * Holds a user mapped from the API and decides, from the role lists kept per organization, whether
 * that user holds any check-in role.
 */
package com.garvivex.android.common.model;

import java.util.Hashtable;
import java.util.List;

/**
 * Class for the API representation of a User object
 */
public class User {
    public String email_address;
    public String first_name;
    public String last_name;
    public String id;
    public boolean isStaff;
    public Hashtable<String, List<String>> organization_roles;
    public boolean requires_password_change;

    public boolean canCheckin() {
        boolean can_redeem=false;
        // One admin, owner or redeemer role in any organization is enough. Example: {"a":
        // ["viewer"], "b": ["redeemer"]} gives true. The loop keeps scanning after a match, but
        // the result can only stay true.
        for (String key: organization_roles.keySet()) {
            List<String> list_of_roles = organization_roles.get(key);
            for(String role: list_of_roles) {
                if( role.equals("admin") || role.equals("owner") || role.equals("redeemer")) {
                    can_redeem = true;
                }
            }
        }

        return can_redeem;
    }
}
