/*
 * Holds a list of organizations in its single field.
 */
package com.garvivex.android.checkinapp.model;

import java.util.ArrayList;

public class OrganizationList {

	public ArrayList<Organization> organizations;
}
