package com.synolio.smsgateway.security

import android.content.Context

/** Holds the device key in the app's private storage, apart from the plain settings. */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("personel360_sms_gateway_secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
