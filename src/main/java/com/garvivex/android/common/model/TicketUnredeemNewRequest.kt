/*
 * Body naming the tickets to unredeem; ticket_ids stays null until set.
 */
package com.garvivex.android.common.model

import java.util.ArrayList

class TicketUnredeemNewRequest {

    var ticket_ids: ArrayList<String>? = null
}
