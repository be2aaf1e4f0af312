/*
 * Immutable value holding a pairing's id, status, tenant name, expiry and poll delay in seconds.
 */
package com.synolio.smsgateway.api

data class PairStart(
    val pairingId: Long,
    val status: String,
    val tenantName: String,
    val expiresAt: String,
    val pollAfterSeconds: Int,
)
