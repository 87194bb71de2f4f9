/*
 * Renders each Ticket as a row showing the holder or ticket name, seat or confirmation details,
 * and a status label whose background color comes from the ticket's history_state. The list given
 * to the constructor is shared with ArrayAdapter and read by position in getView, so changes to it
 * show on the next redraw.
 */
package com.garvivex.android.checkinapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;

import java.util.List;

/**
 * An ArrayAdapter to populate a list of Ticket items with their history state.
 * 
 */
public class HistoryTicketListAdapter extends ArrayAdapter<Ticket> {

    private Context context;
    /**
     * The same list object handed to the superclass; getView indexes into it directly, so a
     * position must be below its size.
     */
    public List<Ticket> items;
    private int textViewResourceId;

    public HistoryTicketListAdapter(Context context, int textViewResourceId,
            List<Ticket> items) {
        super(context, textViewResourceId, items);

        this.context = context;
        this.items = items;
        this.textViewResourceId = textViewResourceId;
    }



    /**
     * Builds or reuses a row, sets white text on all three labels, then sets the status text and
     * background from the state, then the title, then the detail line.
     */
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

    	TextView ticketType = (TextView) view.findViewById(R.id.ticket_type_name);

    	TextView ticketDetail = (TextView) view.findViewById(R.id.ticket_detail);

    	TextView ticketStatus = (TextView) view.findViewById(R.id.ticket_status);

    	ticketType.setTextColor(context.getResources()
    			.getColor(R.color.white));
    	ticketDetail.setTextColor(context.getResources()
    			.getColor(R.color.white));
    	ticketStatus.setTextColor(context.getResources()
    			.getColor(R.color.white));
        // Only REDEEMED gets the light green background; ALREADY_REDEEMED, REFUNDED and any other
        // state get red, and any state not listed here is labeled ERROR.
        switch (item.history_state)
        {
        	case REDEEMED: ticketStatus.setText("REDEEMED");
        	view.setBackgroundResource(R.color.light_green);
        	break;
        	case ALREADY_REDEEMED: ticketStatus.setText("PREVIOUSLY REDEEMED");
        	view.setBackgroundResource(R.color.red);
        	break;
        	case REFUNDED: ticketStatus.setText("REFUNDED");
        	view.setBackgroundResource(R.color.red);
        	break;
        	default: ticketStatus.setText("ERROR");
        	view.setBackgroundResource(R.color.red);
        	break;
        	
        }

        
        


        // Falls back to the ticket's name when the holder's full name is empty, so a ticket with
        // no holder name still shows a title.
        if (!item.getTicketHolderFullName().isEmpty())
        	ticketType.setText(item.getTicketHolderFullName());
        else
        	ticketType.setText(item.name);


        // Seat text wins over the confirmation code; the code appears only when the ticket has no
        // seating info.
        if (item.hasSeatingInfo())
        	ticketDetail.setText(item.formattedSeatInfo());
        else
        	ticketDetail.setText(item.confirmation_code);

        return view;
    }

}
