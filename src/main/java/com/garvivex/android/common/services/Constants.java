package com.garvivex.android.common.services;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide enums and the font table used by the TL* views.
 */
public class Constants {

    /**
     * What a buyer's ticket page shows; see buyerapp.model.Performance.getTicketState.
     */
    public enum TicketState {
        TicketState_Selfieable,
        TicketState_Selfie_Restricted,
        TicketState_Redeemed_With_Selfie,
        TicketState_Redeemed_With_Selfie_Pending,
        TicketState_Redeemed_Selfie_Not_Found,
        TicketState_Performance_Not_Selfie,
        TicketState_Performance_Not_Ticketed,
        TicketState_Transferred_Redeemed,
        TicketState_Transferred_Not_Redeemed,
        TicketState_Refunded,
        TicketState_Not_Your_Ticket
    }

    /**
     * Outcome of a scan or manual check-in, shown in the scan history.
     */
    public enum TicketHistoryState { REDEEMED, ALREADY_REDEEMED, REFUNDED }

    /**
     * The part of the app the user was last in; the menu highlights it.
     */
    public enum AppBranch { buyer, seller, learn_more }

    /**
     * Font attribute value -> asset name under fonts/ (without ".otf").
     */
    public static final Map<String, String> font_map = new HashMap<>();
    static {
        font_map.put("Regular", "Regular");
        font_map.put("Bold", "Bold");
    }
}
