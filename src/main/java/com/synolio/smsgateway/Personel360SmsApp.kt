/*
 * Application subclass that registers the gateway notification channel in onCreate, as the process
 * starts.
 */
package com.synolio.smsgateway

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class Personel360SmsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Low importance and no badge keep this channel quiet, and creating a channel whose id
        // already exists does not duplicate it, so this runs on every launch.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_GATEWAY, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
                description = getString(R.string.notification_channel_description)
                setShowBadge(false)
            }
        )
    }
    companion object { const val CHANNEL_GATEWAY = "personel360_sms_gateway" }
}
