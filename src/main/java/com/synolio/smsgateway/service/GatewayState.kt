package com.synolio.smsgateway.service

import androidx.compose.runtime.mutableStateOf

/** Live gateway state that the service writes and the screens read. */
object GatewayState {
    val connected = mutableStateOf(false)
    val logs = mutableStateOf<List<String>>(emptyList())
}
