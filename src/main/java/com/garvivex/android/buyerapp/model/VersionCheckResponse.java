/*
 * Server reply to a version check, holding three version numbers and the deprecation, platform and
 * support flags.
 */
package com.garvivex.android.buyerapp.model;

public class VersionCheckResponse {
    public int major_version;
    public int minor_version;
    public int revision_version;
    public boolean is_deprecated;
    public boolean is_ios;
    public boolean is_unsupported;
}
