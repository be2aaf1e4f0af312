/*
 * Immutable value for a pairing's status, tenant and device; apiBase is its only nullable field.
 */
package com.synolio.smsgateway.api

data class PairStatus(
    val status: String,
    val tenantName: String,
    val apiBase: String?,
    val deviceId: Long,
    val deviceName: String,
    val expiresAt: String,
)
