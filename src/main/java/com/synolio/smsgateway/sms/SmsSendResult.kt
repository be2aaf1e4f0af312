package com.synolio.smsgateway.sms

/** status is "sent", "failed" or "uncertain"; resultCode is the radio's code when one arrived. */
data class SmsSendResult(val status: String, val errorCode: String?, val errorMessage: String?, val resultCode: Int?)
