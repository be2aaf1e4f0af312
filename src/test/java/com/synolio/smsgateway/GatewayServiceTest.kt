package com.synolio.smsgateway

import android.Manifest
import android.app.Activity
import android.telephony.SmsManager
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.synolio.smsgateway.service.GatewayService
import com.synolio.smsgateway.service.GatewayState
import com.synolio.smsgateway.sms.SmsSender
import com.synolio.smsgateway.worker.GatewayWorker
import java.util.concurrent.Executors
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.android.controller.ServiceController
import com.synolio.smsgateway.data.Prefs
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and message
     * queue, and tearDown closes it.
     */
    private val stub = StubBackend()
    /**
     * Only the tests that start the service set this; the others leave it null, so tearDown's
     * destroy is skipped for them.
     */
    private var service: ServiceController<GatewayService>? = null
    // Robolectric's default SmsManager can't divide a message: the tests send on a chosen SIM,
    // whose manager SmsManager keeps per context.
    private fun sms() = ReflectionHelpers.getStaticField<Map<*, SmsManager>>(SmsManager::class.java, "sSubInstances").values.map { shadowOf(it) }

    /**
     * Must run before buildService, so SEND_SMS is already granted and subscription SIM is chosen
     * when the service starts sending.
     */
    private fun startGateway(): Prefs {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        return pairedPrefs(stub).apply { selectedSubscriptionId = SIM }
    }

    @After
    fun tearDown() {
        service?.destroy()
        stub.close()
    }

    @Test
    fun claimedMessageIsSentAckedAndCounted() {
        val prefs = startGateway()
        val id = stub.queueMessage("+905551112233", "Merhaba")
        // startCommand(flags 0, startId 1) delivers onStartCommand as a real start would.
        service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        assertEquals(Personel360SmsApp.CHANNEL_GATEWAY, shadowOf(service!!.get()).lastForegroundNotification.channelId)
        val sent = waitFor { sms().firstNotNullOfOrNull { it.lastSentTextMessageParams } }
        assertEquals("+905551112233", sent.destinationAddress)
        // Nothing is acked until the sent PendingIntent fires; here it fires with RESULT_OK.
        playRadio(sent.sentIntent)
        val ack = waitFor { stub.acks.firstOrNull() }
        assertEquals(id, ack.getLong("message_id"))
        assertEquals("sent", ack.getString("status"))
        // The log line carries the message id, so it is matched by formatting the same string
        // resource with id.
        waitFor { prefs.logs().firstOrNull { app.getString(R.string.log_ack_sent, id) in it } }
        assertEquals(1, prefs.sentCount)
        assertTrue(prefs.lastHeartbeat > 0)
    }

    @Test
    fun failedAckIsQueuedAndDeliveredLater() {
        val prefs = startGateway()
        // With this set, the stub answers every ack with 503, so the service's first ack attempt
        // fails.
        stub.failAcks = true
        stub.queueMessage("+905551112233", "Merhaba")
        service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        // RESULT_ERROR_RADIO_OFF is expected to reach the stub as error_code "radio_off".
        playRadio(waitFor { sms().firstNotNullOfOrNull { it.lastSentTextMessageParams } }.sentIntent, SmsManager.RESULT_ERROR_RADIO_OFF)
        waitFor { prefs.pendingAcks().firstOrNull() }
        // Nothing in the test resends the ack, so the ack that arrives next comes from the service
        // working off its pending queue.
        stub.failAcks = false
        val ack = waitFor { stub.acks.firstOrNull() }
        assertEquals("radio_off", ack.getString("error_code"))
        assertEquals(1, prefs.failedCount)
        // takeIf turns false into null, so waitFor keeps polling until the pending queue is empty.
        waitFor { prefs.pendingAcks().isEmpty().takeIf { it } }
    }

    @Test
    fun withoutSmsPermissionNothingIsClaimed() {
        // Paired, but SEND_SMS is not granted and no SIM is chosen.
        val prefs = pairedPrefs(stub)
        service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        stub.queueMessage("+905551112233", "Merhaba")
        waitFor { GatewayState.connected.value.takeIf { it } }
        assertEquals("waiting", waitFor { prefs.lastStatus.takeIf { it == "waiting" } })
        assertTrue(sms().all { it.lastSentTextMessageParams == null })
    }

    @Test
    fun multipartSendFailsWithTheFirstFailingPart() = runBlocking {
        // send runs on IO and is awaited last, because its result depends on the sent broadcasts
        // that playRadio delivers from this thread. A 400-character body is longer than one SMS,
        // so it goes out as a multipart send.
        val result = async(kotlinx.coroutines.Dispatchers.IO) { SmsSender(app).send("+905551112233", "x".repeat(400), SIM) }
        val sent = waitFor { sms().firstNotNullOfOrNull { it.lastSentMultipartTextMessageParams } }.sentIntents
        // Part index 1, the second part, reports NO_SERVICE and every other part reports
        // RESULT_OK, so the whole send must fail with "no_service".
        sent.forEachIndexed { part, intent -> playRadio(intent, if (part == 1) SmsManager.RESULT_ERROR_NO_SERVICE else Activity.RESULT_OK) }
        assertEquals("no_service", result.await().errorCode)
    }

    @Test
    fun workerIsScheduledCancelledAndStartsTheGateway() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.synolio.smsgateway.androidx-startup")
        val work = WorkManager.getInstance(app)
        GatewayWorker.schedule(app)
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("personel360_sms_gateway").get().single().state)
        // Pairing happens after scheduling and before doWork, so the worker runs with a paired
        // device.
        pairedPrefs(stub)
        TestWorkerBuilder.from(app, GatewayWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()
        // nextStartedService pops the intent the worker used to start the service.
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        GatewayWorker.cancel(app)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("personel360_sms_gateway").get().single().state)
    }

    private companion object {
        /**
         * Subscription id used both by startGateway and by the direct multipart send.
         */
        const val SIM = 1
    }
}
