/*
 * Holds the token string that the new-token request answers with.
 */
package com.garvivex.android.common.model

class TokenResponse {
    var token: String? = null
}
