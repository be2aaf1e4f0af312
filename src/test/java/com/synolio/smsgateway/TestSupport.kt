package com.synolio.smsgateway

import android.app.Activity
import android.app.PendingIntent
import android.os.Looper
import com.synolio.smsgateway.api.ApiClient
import com.synolio.smsgateway.data.Prefs
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

val app get() = RuntimeEnvironment.getApplication()

/** Pairs this device with the stand-in through ApiClient, as the pairing screen does. */
fun pairedPrefs(stub: StubBackend): Prefs {
    val prefs = Prefs(app)
    val start = ApiClient(app).pairCode(stub.base, stub.issueCode("Acme"), prefs.deviceKey()).first!!
    stub.approve(start.pairingId)
    prefs.apiBase = stub.base
    prefs.tenantName = "Acme"
    prefs.paired = true
    return prefs
}

/** Runs the main looper until probe gives a value, as the background gateway works on. */
fun <T : Any> waitFor(timeoutMs: Long = 15_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out " + com.synolio.smsgateway.service.GatewayState.logs.value }
        Thread.sleep(20)
    }
}

/** Plays the radio's part: the sent broadcast with its result code. */
fun playRadio(sent: PendingIntent, resultCode: Int = Activity.RESULT_OK) {
    app.sendOrderedBroadcast(shadowOf(sent).savedIntent, null, null, null, resultCode, null, null)
    shadowOf(Looper.getMainLooper()).idle()
}
