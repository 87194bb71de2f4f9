/*
 * Request body for ticket search; limit defaults to 50 when omitted.
 */
package com.garvivex.android.common.model

import java.util.ArrayList

class SearchTicketsRequest(
        var performance_ids: ArrayList<String>,
        var query: String,
        val limit: Int = 50)
