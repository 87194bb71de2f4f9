/*
 * Renders each Ticket as a row with the holder or ticket name, the confirmation code with a refund
 * note and optional seat line, and a read-only checkbox for redemption. Rows turn green with white
 * text once redeemed and stay white otherwise. Tickets whose is_valid is false get a " (Refunded)"
 * suffix and a hidden checkbox.
 */
package com.garvivex.android.checkinapp.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;

import java.util.List;

/**
 * An ArrayAdapter to populate a list of Ticket items with their redemption
 * state.
 * 
 */
public class SearchTicketListAdapter extends ArrayAdapter<Ticket> {

    private Context context;
    /**
     * The same list passed to ArrayAdapter; getView reads it by position.
     */
    public List<Ticket> items;
    private int textViewResourceId;

    public SearchTicketListAdapter(Context context, int textViewResourceId,
            List<Ticket> items) {
        super(context, textViewResourceId, items);

        this.context = context;
        this.items = items;
        this.textViewResourceId = textViewResourceId;
    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {

        Ticket item = items.get(position);
        if (item == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            vi.inflate(textViewResourceId, null);

        }

        /*
         * The view argument is non-null when the ListView asks to recycle the
         * row layout. In that case simply update its contents instead of
         * inflating a new row layout.
         */

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(textViewResourceId, null);
        }

        // A null ticket leaves the row as inflated or recycled, with whatever contents it already
        // had.
        if (item != null) {

            TextView nameTextView = (TextView) view.findViewById(R.id.toptext);
            TextView detailTextView = (TextView) view.findViewById(R.id.bottomtext);
            CompoundButton checkBox = (CompoundButton) view.findViewById(R.id.selectedCheckBox);


            // Redemption alone drives the row color, regardless of validity, so a redeemed ticket
            // that is no longer valid is still green.
            if (item.hasBeenRedeemed())
            {
            	view.setBackgroundResource(R.color.light_green);
            	nameTextView.setTextColor(context.getResources().getColor(R.color.white));
            	detailTextView.setTextColor(context.getResources().getColor(R.color.white));
            }
            else
            {
            	view.setBackgroundResource(R.color.white);
            	nameTextView.setTextColor(context.getResources().getColor(R.color.black));
            	detailTextView.setTextColor(context.getResources().getColor(R.color.dark_grey));
            }


            if (nameTextView != null)
            {
            	if (!item.getTicketHolderFullName().isEmpty())
            		nameTextView.setText(item.getTicketHolderFullName());
            	else
            		nameTextView.setText(item.name);
            }


            if (detailTextView != null)
            {
            	if (item.hasSeatingInfo())
            	{
            		// With seating the detail is HTML: the code, an optional " (Refunded)", a line
            		// break, then the seat info in smaller text; code ABC123 on an invalid ticket
            		// shows "ABC123 (Refunded)" above the seat line.
            		detailTextView.setText(Html.fromHtml(String.format(
										"%s%s<br><small>%s</small>",
										item.confirmation_code, (!item.is_valid)?" (Refunded)":"", item.formattedSeatInfo())));
            	}
            	else
            	{
            		// Without seating the same code and refund suffix appear as plain text on one
            		// line.
            		detailTextView.setText(item.confirmation_code + ((!item.is_valid)?" (Refunded)":""));
            	}
            }

            if (checkBox != null)
            {
            	// A valid ticket's checkbox is ticked exactly when the ticket has been redeemed.
            	if (item.is_valid) {
	                checkBox.setVisibility(View.VISIBLE);
	                checkBox.setChecked(item.hasBeenRedeemed());
	
	                // The checkbox only shows the redemption state.
	                checkBox.setClickable(false);
            	} else {
            		// INVISIBLE rather than GONE keeps the checkbox's space, so rows of invalid
            		// tickets line up with the rest.
            		checkBox.setVisibility(View.INVISIBLE);
            	}

            }

        }

        return view;
    }

}
