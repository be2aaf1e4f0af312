package com.synolio.smsgateway.api

import org.json.JSONObject

/** Result of one wire call: parsed JSON body plus HTTP status. */
data class ApiResult(val ok: Boolean, val code: Int, val json: JSONObject?, val error: String?)
