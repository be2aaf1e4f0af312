package com.synolio.smsgateway

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.synolio.smsgateway.api.ApiClient
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService
import com.synolio.smsgateway.worker.GatewayWorker

/** Tek Activity — Compose arayüzünü kurar. */
class MainActivity : ComponentActivity() {
    /**
     * Runs again on every Activity recreation, so the gateway start calls below repeat each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        val api = ApiClient(this)
        // Önceden pair edildiyse gateway'i ayağa kaldır
        // — hem periyodik worker hem ön-plan servisi.
        if (prefs.paired) {
            GatewayWorker.schedule(this)
            GatewayService.start(this)
        }
        // The UI is built whether or not pairing happened, sharing the same Prefs and ApiClient
        // instances.
        setContent { Personel360Root(prefs, api) }
    }
}
