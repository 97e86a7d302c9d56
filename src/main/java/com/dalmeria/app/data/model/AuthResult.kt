/*
 * Sign-in outcome: success, an optional token, a 2FA requirement or an error.
 */
package com.dalmeria.app.data.model

data class AuthResult(
    val success: Boolean,
    val token: String? = null,
    val requires2FA: Boolean = false,
    val error: String? = null
)
