package com.synolio.smsgateway.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.telephony.SubscriptionManager
import com.synolio.smsgateway.BuildConfig
import com.synolio.smsgateway.hasPhonePermission

/** What the device reports to the back end and shows on the dashboard. */
object DeviceInfo {
    fun model(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun androidVersion(): String = Build.VERSION.RELEASE ?: ""

    fun appVersion(): String = BuildConfig.VERSION_NAME

    /** Percent from the sticky battery broadcast; -1 when unknown. */
    fun batteryLevel(context: Context): Int {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level >= 0 && scale > 0) level * 100 / scale else -1
    }

    fun connectionType(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull() ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /** The active subscriptions; empty without READ_PHONE_STATE. */
    @Suppress("DEPRECATION")
    fun sims(context: Context): List<SimInfo> {
        if (!hasPhonePermission(context)) return emptyList()
        val manager = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        val list = runCatching { manager.activeSubscriptionInfoList }.getOrNull() ?: return emptyList()
        return list.map { info ->
            val number = runCatching { info.number }.getOrNull().orEmpty()
            SimInfo(
                info.subscriptionId,
                info.simSlotIndex,
                (info.carrierName ?: info.displayName)?.toString().orEmpty(),
                if (number.length >= 4) "•••• " + number.takeLast(4) else null,
            )
        }
    }
}
