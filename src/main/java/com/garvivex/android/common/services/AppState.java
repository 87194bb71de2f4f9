/*
 * Holds one shared instance, made on the first getInstance call, that screens and request code
 * read and write through public fields and accessors. Token, user, onboarding flags, navigation
 * branch, level and ticket-list time are kept in SharedPreferences so they outlive the process,
 * while selections, history and lists live only in memory. Every preference method, the camera
 * checks and the progress dialog go through context, so a screen must have set it first, as
 * BaseActivity.onCreate does. The token and user are loaded from preferences on first read and
 * cached after that.
 */
package com.garvivex.android.common.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.model.FlattenedPerformance;
import com.garvivex.android.checkinapp.model.Organization;
import com.garvivex.android.common.model.SocialConnection;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.model.User;
import com.garvivex.android.common.server.RetrofitClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

/**
 * Process-wide state: the signed-in user and token, the check-in selections and history, the
 * buyer's tickets, and the saved preferences (in the file named by R.string.preference_file_name).
 * context is the screen in front; activities set it when they resume.
 */
public class AppState {

    /**
     * Assigned only in getInstance, so the same state lasts for the whole process.
     */
    private static AppState instance;

    public Context context;
    /**
     * Null until setLevel runs; BaseActivity.onCreate calls setLevel only while this is null, so
     * the level is set once per process.
     */
    public String api_base;
    public Constants.AppBranch last_branch;
    public Intent last_buyer_intent;
    public Intent last_seller_intent;
    public boolean performance_list_needs_refresh = false;
    public boolean had_connection_error = false;
    public boolean flash_is_on = false;

    // Check-in
    public ArrayList<Organization> organization_list;
    public ArrayList<FlattenedPerformance> checkin_performance_list = new ArrayList<>();
    /**
     * Matched by id in performanceIsSelected and deselectPerformance; emptied by
     * setSelectedOrganization when the organization changes.
     */
    public ArrayList<FlattenedPerformance> checkin_selected_performance_list = new ArrayList<>();
    /**
     * Newest ticket first; AppState only ever empties it in place, so anyone holding this
     * reference sees the current history.
     */
    public ArrayList<Ticket> checkin_ticket_history = new ArrayList<>();
    private Organization selected_organization;
    /**
     * Both totals start at 0 so they read as zero before any count is fetched.
     */
    private Integer selected_events_tickets_redeemed = 0;
    private Integer selected_events_tickets_total = 0;

    // Account
    private String token;
    /**
     * Filled lazily from the JSON saved under "logged_in_user"; setLoggedInUser keeps memory and
     * preference in step.
     */
    private User logged_in_user;
    private SocialConnection social_connection;
    private boolean twitter_logged_in = false;

    // Buyer
    private ArrayList<Performance> user_ticket_performance_list = new ArrayList<>();

    private ProgressDialog progress_dialog;

    /**
     * synchronized so two threads calling before the instance exists still end up sharing one
     * AppState.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    // #### -- Preferences -- ####
    private SharedPreferences getPreferences() {
        // Goes through the application context, so the file is the same whichever screen context
        // is.
        return context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the preference.
     */
    public void setPreference(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public String getPreference(String key) {
        return getPreferences().getString(key, null);
    }

    /**
     * The "token" preference backs the token in memory, so deleting it drops both.
     */
    public void deletePreference(String key) {
        getPreferences().edit().remove(key).apply();
        // Without this, getToken would keep returning the cached token after log-out deletes the
        // preference.
        if (key.equals("token")) {
            token = null;
        }
    }

    /**
     * Stores the level and the API host it gives (the same host RetrofitClient calls).
     */
    public void setLevel(String level) {
        // commit, unlike the apply used elsewhere, returns only after the write is done, before
        // api_base is recomputed.
        getPreferences().edit().putString("level", level).commit();
        api_base = RetrofitClient.INSTANCE.getApiBase(context);
    }

    // #### -- Token and user -- ####
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The token in memory, else the saved one.
     */
    public String getToken() {
        // While nothing is saved, the token stays null and each call reads the preference again.
        if (token == null) {
            token = getPreference("token");
        }
        return token;
    }

    public void saveToken() {
        // Writes whatever is in memory; a null token removes the saved one, since setPreference
        // treats null as removal.
        setPreference("token", token);
    }

    /**
     * The user in memory, else the saved one, so an offline start after a restart continues as
     * that user.
     */
    public User getLoggedInUser() {
        // Gson gives null for a missing preference, so with no saved user this returns null and
        // tries again on the next call.
        if (logged_in_user == null) {
            logged_in_user = new Gson().fromJson(getPreference("logged_in_user"), User.class);
        }
        return logged_in_user;
    }

    /**
     * Saved with the model as JSON; null forgets it.
     */
    public void setLoggedInUser(User user) {
        logged_in_user = user;
        // Only this saved JSON survives a restart; later changes to fields of the returned User
        // are not written until this is called again.
        setPreference("logged_in_user", user == null ? null : new Gson().toJson(user));
    }

    public SocialConnection getSocialConnection() {
        return social_connection;
    }

    public void setSocialConnection(SocialConnection social_connection) {
        this.social_connection = social_connection;
    }

    public boolean getTwitterLoggedIn() {
        return twitter_logged_in;
    }

    public void setTwitterLoggedIn(boolean twitter_logged_in) {
        this.twitter_logged_in = twitter_logged_in;
    }

    public String getAccountSignupLink() {
        return "https://www.app.example";
    }

    // #### -- Onboarding and navigation -- ####
    public void setOnboardingViewed(String onboarding_key) {
        // Each onboarding key is its own boolean preference, false until set; BaseActivity shows a
        // non-update onboarding only while it is false.
        getPreferences().edit().putBoolean(onboarding_key, true).apply();
    }

    public boolean getOnboardingViewed(String onboarding_key) {
        return getPreferences().getBoolean(onboarding_key, false);
    }

    public void setLastUpdateOnboardingVersion(int version) {
        getPreferences().edit().putInt("last_update_onboarding_version", version).apply();
    }

    public int getLastUpdateOnboardingVersion() {
        // 0 when never saved, so any positive R.integer.update_version makes the update onboarding
        // due; for example saved 2 with resource 3 shows it, while saved 3 does not.
        return getPreferences().getInt("last_update_onboarding_version", 0);
    }

    /**
     * "checkin" or "buyer": where an automatic login returns to.
     */
    public void setLastNavBranch(String branch) {
        // BaseActivity sends check-in staff to their organizations unless this is "buyer"; null,
        // when never set or deleted at log-out, counts as check-in.
        setPreference("last_nav_branch", branch);
    }

    public String getLastNavBranch() {
        return getPreference("last_nav_branch");
    }

    public boolean getHasCamera() {
        // True for a front or back camera alike.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean getHasFrontCamera() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    // #### -- Progress dialog -- ####
    public void showProgressDialog(String message) {
        // Dismisses any earlier dialog first so only one is tracked; the new one belongs to
        // context, the screen in front.
        dismissProgressDialog();
        progress_dialog = ProgressDialog.show(context, "", message, true);
    }

    public void dismissProgressDialog() {
        if (progress_dialog != null) {
            if (progress_dialog.isShowing()) {
                try {
                    progress_dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // Its window went away with its activity.
                }
            }
            // Cleared even when the dialog was not showing, so the next show starts fresh.
            progress_dialog = null;
        }
    }

    // #### -- Check-in -- ####
    public ArrayList<Organization> getOrganizationList() {
        return organization_list;
    }

    public void setOrganizationList(ArrayList<Organization> organization_list) {
        this.organization_list = organization_list;
    }

    /**
     * An empty list counts as none, the same as null.
     */
    public boolean hasOrganizationList() {
        return organization_list != null && !organization_list.isEmpty();
    }

    public void clearOrganizationList() {
        organization_list = null;
    }

    public Organization getSelectedOrganization() {
        return selected_organization;
    }

    /**
     * A different organization starts a new selection of performances.
     */
    public void setSelectedOrganization(Organization organization) {
        // Slugs are compared rather than objects, so a reloaded copy of the same organization
        // keeps the selection; null on either side always clears it.
        if (organization == null || selected_organization == null || !organization.slug.equals(selected_organization.slug)) {
            checkin_selected_performance_list.clear();
        }
        selected_organization = organization;
    }

    public boolean performanceIsSelected(FlattenedPerformance performance) {
        // Matches by id, so a performance object from a reloaded list still counts as selected.
        for (FlattenedPerformance selected : checkin_selected_performance_list) {
            if (selected.id.equals(performance.id)) {
                return true;
            }
        }
        return false;
    }

    public void deselectPerformance(FlattenedPerformance performance) {
        // Walks backwards so removing an entry does not skip the next one; every entry with that
        // id is removed, duplicates included.
        for (int i = checkin_selected_performance_list.size() - 1; i >= 0; i--) {
            if (checkin_selected_performance_list.get(i).id.equals(performance.id)) {
                checkin_selected_performance_list.remove(i);
            }
        }
    }

    public Integer getSelectedEventsTicketsRedeemed() {
        return selected_events_tickets_redeemed;
    }

    public void setSelectedEventsTicketsRedeemed(Integer redeemed) {
        selected_events_tickets_redeemed = redeemed;
    }

    public Integer getSelectedEventsTicketsTotal() {
        return selected_events_tickets_total;
    }

    public void setSelectedEventsTicketsTotal(Integer total) {
        selected_events_tickets_total = total;
    }

    /**
     * Newest first.
     */
    public void addToHistory(Ticket ticket) {
        // Inserted at index 0: after adding A then B the list is [B, A].
        checkin_ticket_history.add(0, ticket);
    }

    /**
     * Emptied in place: the history screen's adapter holds this same list.
     */
    public void clearHistory() {
        checkin_ticket_history.clear();
    }

    // #### -- Buyer -- ####
    public ArrayList<Performance> getUserTicketPerformanceList() {
        return user_ticket_performance_list;
    }

    public void setUserTicketPerformanceList(ArrayList<Performance> performance_list) {
        user_ticket_performance_list = performance_list;
    }

    public Performance getUserTicketPerformance(String performance_id) {
        // A null list or no matching performance_id gives null.
        if (user_ticket_performance_list != null) {
            for (Performance performance : user_ticket_performance_list) {
                if (performance.performance_id.equals(performance_id)) {
                    return performance;
                }
            }
        }
        return null;
    }

    public Ticket getUserTicket(Performance performance, String ticket_id) {
        // A null performance, null tickets or no matching ticket_id gives null.
        if (performance != null && performance.tickets != null) {
            for (Ticket ticket : performance.tickets) {
                if (ticket.ticket_id.equals(ticket_id)) {
                    return ticket;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the ticket with the same id in that performance; false when there is none.
     */
    public boolean setUserTicket(String performance_id, Ticket ticket) {
        Performance performance = getUserTicketPerformance(performance_id);
        if (performance != null && performance.tickets != null) {
            // Swaps the entry in the performance's own list, keeping its position, so holders of
            // that list see the new ticket.
            for (int i = 0; i < performance.tickets.size(); i++) {
                if (performance.tickets.get(i).ticket_id.equals(ticket.ticket_id)) {
                    performance.tickets.set(i, ticket);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saved, as the stored ticket list is, so the offline list can tell its age after a restart.
     */
    public Date getLastUpdatedUserTicketList() {
        // 0 marks "never saved" and comes back as null.
        long time = getPreferences().getLong("last_updated_user_ticket_list", 0);
        return time == 0 ? null : new Date(time);
    }

    public void setLastUpdatedUserTicketList(Date date) {
        // Stored as epoch milliseconds, which the getter turns back into a Date.
        getPreferences().edit().putLong("last_updated_user_ticket_list", date.getTime()).apply();
    }
}
