package com.synolio.smsgateway.util

/** One active SIM: slotIndex is zero-based; phoneMasked shows only the number's last digits. */
data class SimInfo(val subscriptionId: Int, val slotIndex: Int, val carrier: String, val phoneMasked: String?)
