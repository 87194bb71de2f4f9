/*
 * Backs an expandable list of the user's tickets. Each group is a Performance from
 * performance_list, and its children are that performance's tickets. Group rows show event, venue
 * and dates; tapping the address opens a map search and tapping the dates opens a calendar event.
 * Child rows show the ticket's name, seat or confirmation code, a status line and an icon. All of
 * these derive from the TicketState that getTicketState returns for the ticket and its
 * performance. Refunded and not-your-ticket rows are disabled; other rows open
 * TicketDetailActivity.
 */
package com.garvivex.android.buyerapp.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvivex.android.buyerapp.activity.TicketDetailActivity;
import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.services.Constants.TicketState;
import com.garvivex.android.common.util.DateFormatter;
import com.garvivex.android.common.util.ImageHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class UserTicketListAdapter extends BaseExpandableListAdapter {

    /**
     * The constructor replaces this initial list with the caller's list object itself, not a copy.
     * Later changes the caller makes to that list are seen by the adapter.
     */
    public ArrayList<Performance> performance_list = new ArrayList<Performance>();

    private Context context;

    public UserTicketListAdapter(Context context, ArrayList<Performance> performance_list) {
        this.context = context;
        this.performance_list = performance_list;
    }

    @Override
    public Ticket getChild(int group_position, int child_position) {
        // Indexes straight into the group's tickets list, so both positions must be in range.
        return this.performance_list.get(group_position).tickets.get(child_position);
    }

    @Override
    public long getChildId(int group_position, int child_position) {
        // Uses the position within the group, so ids repeat across groups; hasStableIds reports
        // false to match.
        return child_position;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getChildView(
            int group_position,
            int child_position,
            boolean last_child,
            View convert_view,
            ViewGroup parent) {

        Performance performance = getGroup(group_position);
        Ticket ticket = getChild(group_position, child_position);

        // A recycled row still carries the visibility, tag and click listener set for the ticket
        // it showed before. That is why each branch below sets every one of them explicitly.
        View v = convert_view;

        if (convert_view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.ticket_list_item, null);
        }

        //--ticket name
        TextView ticket_type_name_label = (TextView) v.findViewById(R.id.ticket_type_name_label);
        ticket_type_name_label.setText(ticket.name);

        //--ticket confirmation code or seat info
        TextView ticket_detail_label = (TextView) v.findViewById(R.id.ticket_detail_label);
        if (ticket.hasSeatingInfo()) {
            ticket_detail_label.setText(ticket.formattedSeatInfo());
        } else {
            ticket_detail_label.setText(ticket.confirmation_code);
        }

        TextView ticket_status_label = (TextView) v.findViewById(R.id.ticket_status_label);
        // Status line and detail line are chosen from the same ticket state. For example, a
        // refunded ticket shows "REFUNDED" above its local refund timestamp.
        ticket_status_label.setText(getStatusText(ticket, performance));

        TextView ticket_status_detail_label = (TextView) v.findViewById(R.id.ticket_status_detail_label);
        ticket_status_detail_label.setText(getStatusDetailText(ticket, performance));

        //--check and set if the redeemed status image or selfie photo is displayed
        ImageView status_icon = (ImageView) v.findViewById(R.id.ticket_status_icon);
        ProgressBar status_spinner = (ProgressBar) v.findViewById(R.id.ticket_status_spinner);
        // The state decides three things: the icon path, whether the row is clickable, and,
        // through the helpers, the status texts.
        TicketState ticket_state = ticket.getTicketState(this.context, performance);
        // A selfie thumbnail is loaded off the main thread. The spinner shows until
        // SelfieThumbLoaderTask makes the icon visible. A recycled row's own load is cancelled
        // first, so it cannot put the previous ticket's selfie on this one.
        SelfieThumbLoaderTask previous_task = (SelfieThumbLoaderTask) status_icon.getTag();
        if (previous_task != null) {
            // cancel(false) does not interrupt a load already running, but AsyncTask then skips
            // onPostExecute, so the old result never reaches this icon.
            previous_task.cancel(false);
        }
        // Clearing the tag means a row showing a non-selfie ticket holds no task that a later bind
        // would try to cancel.
        status_icon.setTag(null);
        if (ticket_state == TicketState.TicketState_Redeemed_With_Selfie) {
            status_spinner.setVisibility(View.VISIBLE);
            status_icon.setImageDrawable(null);
            // execute() returns the task itself, which is kept in the icon's tag so the next bind
            // of this view can cancel it.
            status_icon.setTag(new SelfieThumbLoaderTask(status_icon, status_spinner, ticket).execute());
        } else {
            // Non-selfie states show a fixed icon right away, so the spinner is hidden and the
            // icon made visible again after any earlier selfie bind.
            status_spinner.setVisibility(View.INVISIBLE);
            status_icon.setVisibility(View.VISIBLE);
            int detail_image_id = getDetailImage(ticket, performance);
            // A 0 from getDetailImage means the state has no icon, as for Refunded or
            // Not_Your_Ticket, so the icon is hidden.
            if (detail_image_id != 0) {
                status_icon.setImageDrawable(context.getResources().getDrawable(detail_image_id));
            } else {
                status_icon.setVisibility(View.INVISIBLE);
            }
        }

        //--disable the child listitem UI from user interaction if ticket is refunded or not your ticket
        if (ticket_state != TicketState.TicketState_Refunded &&
                ticket_state != TicketState.TicketState_Not_Your_Ticket) {
            // Enabled rows get a fresh listener capturing this bind's performance and ticket, so
            // the detail screen opens for the ticket now shown.
            v.setEnabled(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TicketDetailActivity.class);
                    intent.putExtra("performance_id", performance.performance_id);
                    intent.putExtra("ticket_id", ticket.ticket_id);
                    context.startActivity(intent);
                }
            });
        } else {
            //--set the ui view to be shown as disabled
            v.setEnabled(false);
            // The listener is removed so a recycled row cannot still open the ticket it showed
            // before.
            v.setOnClickListener(null);
        }
        return v;
    }

    /**
     * States not listed, such as Redeemed_With_Selfie or Performance_Not_Selfie, fall to the
     * default "VIEW TICKET".
     */
    private String getStatusText(Ticket ticket, Performance performance) {
        TicketState ticket_state = ticket.getTicketState(this.context, performance);
        switch (ticket_state) {

            case TicketState_Selfieable:
                return "READY FOR SELFIE";

            case TicketState_Selfie_Restricted:
                return "SELFIE STARTS";

            case TicketState_Performance_Not_Ticketed:
                return "TICKET NOT REQUIRED";

            case TicketState_Refunded:
                return "REFUNDED";

            case TicketState_Not_Your_Ticket:
                return "NOT YOUR TICKET";

            case TicketState_Transferred_Not_Redeemed:
                return "SENT TO";

            case TicketState_Transferred_Redeemed:
                return "REDEEMED BY";

            case TicketState_Redeemed_Selfie_Not_Found:
                return "REDEEMED";

            default:
                return "VIEW TICKET";
        }
    }

    /**
     * Both transferred states show the attendee's details. Unlisted states give an empty string,
     * which blanks any text left from a recycled row.
     */
    private String getStatusDetailText(Ticket ticket, Performance performance) {
        TicketState ticket_state = ticket.getTicketState(this.context, performance);
        switch (ticket_state) {
            case TicketState_Selfie_Restricted:
                return performance.timestampSelfieAvailableTime();

            case TicketState_Refunded:
                return ticket.timestampRefundedLocal();

            case TicketState_Transferred_Not_Redeemed:
                return ticket.formattedAttendeeFullInfo();

            case TicketState_Transferred_Redeemed:
                return ticket.formattedAttendeeFullInfo();

            case TicketState_Redeemed_Selfie_Not_Found:
                return ticket.timestampRedeemedLocal();

            default:
                return "";
        }
    }

    /**
     * Returns 0 for states without an icon, including Refunded, Not_Your_Ticket and
     * Redeemed_With_Selfie; getChildView shows a selfie thumbnail for the last instead.
     */
    private int getDetailImage(Ticket ticket, Performance performance) {
        TicketState ticket_state = ticket.getTicketState(this.context, performance);
        switch (ticket_state) {
            case TicketState_Selfieable:
            case TicketState_Performance_Not_Ticketed:
                return R.drawable.ready_icon;

            case TicketState_Selfie_Restricted:
            case TicketState_Transferred_Not_Redeemed:
            case TicketState_Transferred_Redeemed:
                return R.drawable.notready_icon;

            case TicketState_Redeemed_Selfie_Not_Found:
            case TicketState_Redeemed_With_Selfie_Pending:
                return R.drawable.missingselfie_icon;

            case TicketState_Performance_Not_Selfie:
                return R.drawable.qr_icon;

            default:
                return 0;
        }
    }

    @Override
    public int getChildrenCount(int group_position) {
        // Each ticket in the performance's list becomes one child row, so an empty list gives a
        // group with no children.
        return this.performance_list.get(group_position).tickets.size();
    }

    @Override
    public Performance getGroup(int group_position) {
        return performance_list.get(group_position);
    }

    @Override
    public int getGroupCount() {
        // A null list is reported as zero groups, so nothing else is asked for.
        return (performance_list != null) ?
                performance_list.size() : 0;
    }

    @Override
    public long getGroupId(int group_position) {
        return group_position;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getGroupView(
            int group_position,
            boolean is_expanded,
            View convert_view,
            ViewGroup parent) {

        // Each bind of a group row also calls expandGroup on the parent, which must be an
        // ExpandableListView, so every group the list draws stays open.
        Performance performance = getGroup(group_position);

        View v = convert_view;

        if (convert_view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.ticket_list_section, null);
        }

        TextView event_name_label = (TextView) v.findViewById(R.id.event_name_label);
        event_name_label.setText(performance.event_name);

        TextView event_venue_name_label = (TextView) v.findViewById(R.id.event_venue_name_label);
        event_venue_name_label.setText(performance.venue_name);

        TextView event_venue_address_label = (TextView) v.findViewById(R.id.event_venue_address_label);
        event_venue_address_label.setText(performance.venue_info);
        // The listener is replaced on each bind, so a recycled header always searches for its
        // current venue.
        event_venue_address_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The address is URL-encoded into a geo query. For example, "5 Main St"
                    // becomes "geo:0,0?q=5+Main+St", since URLEncoder turns spaces into plus
                    // signs.
                    String encoded_venue_address = URLEncoder.encode(performance.venue_info, "utf-8");
                    String uri_string = String.format(Locale.ENGLISH, "geo:0,0?q=%s", encoded_venue_address);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_string));
                    context.startActivity(intent);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (ActivityNotFoundException ex) {
                    //--no app can handle the geo intent
                }
            }
        });

        LinearLayout single_day_layout = (LinearLayout) v.findViewById(R.id.section_single_day_datetime);
        LinearLayout multi_day_layout = (LinearLayout) v.findViewById(R.id.section_multi_day_datetime);

        // One calendar-insert intent is built per bind and shared by whichever date layout is
        // shown. It is prefilled with start, end, title and timezone from the performance.
        final Intent calendar_intent = new Intent(Intent.ACTION_EDIT);
        calendar_intent.setType("vnd.android.cursor.item/event");
        // The calendar app reads the begin and end extras as epoch milliseconds, obtained via
        // getTime() on the parsed UTC strings.
        calendar_intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, DateFormatter.fromJSONDateString(performance.start_utc).getTime());
        calendar_intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, DateFormatter.fromJSONDateString(performance.end_utc).getTime());
        calendar_intent.putExtra(CalendarContract.Events.TITLE, performance.event_name);
        calendar_intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, performance.timezone);

        // Multi-day performances show separate start and end date and time. Each branch hides the
        // other layout because a recycled header may have shown it.
        if (performance.isMultiDay()) {
            single_day_layout.setVisibility(View.GONE);
            multi_day_layout.setVisibility(View.VISIBLE);

            TextView multi_day_start_date_label = (TextView) v.findViewById(R.id.performance_multi_start_date_label);
            multi_day_start_date_label.setText(performance.formattedShortStartDateLocal());

            TextView multi_day_start_time_label = (TextView) v.findViewById(R.id.performance_multi_start_time_label);
            multi_day_start_time_label.setText(performance.formattedStartTimeLocal());

            TextView multi_day_end_date_label = (TextView) v.findViewById(R.id.performance_multi_end_date_label);
            multi_day_end_date_label.setText(performance.formattedShortEndDateLocal());

            TextView multi_day_end_time_label = (TextView) v.findViewById(R.id.performance_multi_end_time_label);
            multi_day_end_time_label.setText(performance.formattedEndTimeLocal());

            multi_day_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // If no installed app handles the calendar intent, the tap does nothing.
                        context.startActivity(calendar_intent);
                    } catch (ActivityNotFoundException ex) {
                        //--no app can handle the calendar intent
                    }
                }
            });
        } else {
            multi_day_layout.setVisibility(View.GONE);
            single_day_layout.setVisibility(View.VISIBLE);

            TextView single_day_start_date_label = (TextView) v.findViewById(R.id.performance_single_start_date_label);
            single_day_start_date_label.setText(performance.formattedLongStartDateLocal());

            TextView single_day_start_time_end_time_label = (TextView) v.findViewById(R.id.performance_single_time_range_label);
            single_day_start_time_end_time_label.setText(performance.formattedTimeRangeLocal());

            single_day_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        context.startActivity(calendar_intent);
                    } catch (ActivityNotFoundException ex) {
                        //--no app can handle the calendar intent
                    }
                }
            });
        }

        ((ExpandableListView) parent).expandGroup(group_position);

        return v;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which do not follow an item when the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int group_position, int child_position) {
        // Mirrors the rule getChildView uses to disable rows: refunded and not-your-ticket
        // children cannot be selected.
        Performance performance = getGroup(group_position);
        Ticket ticket = getChild(group_position, child_position);
        TicketState ticket_state = ticket.getTicketState(this.context, performance);
        if (ticket_state == TicketState.TicketState_Refunded
                || ticket_state == TicketState.TicketState_Not_Your_Ticket) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Loads one ticket's scaled selfie on a background thread, then shows it in the row's icon and
     * hides the spinner.
     */
    class SelfieThumbLoaderTask extends AsyncTask<String, Void, BitmapDrawable> {

        /**
         * Weak references let the row's views be released while a load is still running;
         * onPostExecute checks that the image view is still there.
         */
        private final WeakReference<ImageView> thumb_image_view;
        private final WeakReference<ProgressBar> ticket_image_progress;
        private final Ticket ticket;

        public SelfieThumbLoaderTask(ImageView image_view, ProgressBar progress_bar, Ticket ticket) {
            thumb_image_view = new WeakReference<ImageView>(image_view);
            ticket_image_progress = new WeakReference<ProgressBar>(progress_bar);
            this.ticket = ticket;
        }

        @Override
        protected BitmapDrawable doInBackground(String... params) {
            // The execute arguments are ignored; the image comes from the ticket's file name,
            // scaled by ImageHandler.
            return ImageHandler.getScaledSelfie(context, ticket.getFilename());
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {

            // A cancelled task clears the image rather than showing a selfie loaded for another
            // ticket.
            if (isCancelled()) {
                drawable = null;
            }

            if (thumb_image_view != null) {
                ImageView image_view = thumb_image_view.get();
                ProgressBar progress_bar = ticket_image_progress.get();
                // Nothing is updated once the image view has been released.
                if (image_view != null) {
                    image_view.setVisibility(View.VISIBLE);
                    progress_bar.setVisibility(View.INVISIBLE);
                    image_view.setImageDrawable(drawable);
                }
            }
        }
    }
}
