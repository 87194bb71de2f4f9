/*
 * Organization record whose toString joins name and slug with one space, giving "name slug".
 */
package com.garvivex.android.checkinapp.model;

public class Organization {
    public String id;

    public String name;

    public String slug;

    public Organization() {

    }

    @Override
    public String toString() {

        return this.name + " " + this.slug;
    }
}
