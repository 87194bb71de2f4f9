/*
 * Login request body carrying the email address and password as given.
 */
package com.garvivex.android.common.model.post

data class EmailPasswordPostObject(
    var email_address: String,
    var password: String
)
