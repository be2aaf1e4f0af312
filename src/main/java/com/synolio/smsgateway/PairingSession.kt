/*
 * Data class grouping a pairing's base, numeric id and tenant; equality compares all three.
 */
package com.synolio.smsgateway

internal data class PairingSession(val base: String, val id: Long, val tenant: String)
