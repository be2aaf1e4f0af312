package com.synolio.smsgateway.api

/** A reserved message handed to us by /device/claim. */
data class ClaimedMessage(
    val id: Long,
    val attemptId: Long,
    val recipient: String,
    val body: String,
    val segments: Int,
    val unicode: Boolean,
    val expiresAt: String?
)
