/*
 * Compose UI tests of MainActivity under Robolectric, using the StubBackend as the pairing and
 * device server. Each test opens the activity with launch() and finds nodes by the app's string
 * resources. It then checks results through its own Prefs over the same application and through
 * Robolectric shadows for started or stopped services, requested permissions and started
 * activities. The tests cover the pairing screen by code and by QR, refusal and rejection, the
 * dashboard and its buttons, theme and SIM choices that survive a recreate, and unpairing.
 * tearDown closes scenario unconditionally, so every test must call launch.
 */
package com.synolio.smsgateway

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule starts no activity, so ActivityScenario in launch() supplies the one the rule
     * inspects.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubBackend()
    /**
     * A second Prefs over the app, through which the tests read what the screens stored and seed
     * values before launch.
     */
    private val prefs = Prefs(app)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        // Installs the androidx-startup provider under the app's authority so WorkManager is
        // initialised before any test calls getInstance.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.synolio.smsgateway.androidx-startup")
    }

    @After
    fun tearDown() {
        scenario.close()
        stub.close()
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls for up to 20 seconds, for text that appears only after a round trip to the stub.
     */
    private fun waitForText(value: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first, because the button may sit outside the visible part of a scrolling screen.
     */
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()

    /**
     * Adding hasSetTextAction keeps only the editable field, not other nodes that show the same
     * label text.
     */
    private fun field(label: Int) = compose.onNode(hasText(text(label)) and hasSetTextAction())

    /**
     * Checks both the service start and the enqueued unique work named personel360_sms_gateway.
     */
    private fun gatewayStarted() {
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("personel360_sms_gateway").get().single().state)
    }

    private fun approveAndSeeDashboard() {
        // The pending screen names the tenant. Approving the newest pairing on the stub then lets
        // the app's status polling move it to the dashboard, seen by the unpair button.
        waitForText(text(R.string.pairing_tenant, "Acme"))
        stub.approve(stub.lastPairingId())
        waitForText(text(R.string.unpair))
        assertTrue(prefs.paired)
        assertEquals(stub.base, prefs.apiBase)
        gatewayStarted()
    }

    @Test
    fun startsOnThePairingScreenThenOnTheDashboardOncePaired() {
        launch()
        compose.onNodeWithText(text(R.string.hero_sub)).assertExists()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Personel360SmsApp.CHANNEL_GATEWAY))
        // While unpaired, no gateway service is started.
        assertEquals(null, shadowOf(app).nextStartedService)
        // Pairing is stored while no activity is open, so the new launch must pick it up and start
        // the gateway.
        scenario.close()
        pairedPrefs(stub)
        launch()
        compose.onNodeWithText("Acme").assertExists()
        gatewayStarted()
    }

    @Test
    fun pairsWithACode() {
        launch()
        // The server address carries a trailing slash, and pairing with it still has to succeed.
        field(R.string.server_label).performTextReplacement(stub.base + "/")
        // "12a3" is not a six-digit code. The hint is asserted right after the click, without
        // waiting for any reply.
        field(R.string.code_label).performTextReplacement("12a3")
        click(R.string.pair_button)
        compose.onNodeWithText(text(R.string.code_hint)).assertExists()
        field(R.string.code_label).performTextReplacement(stub.issueCode("Acme"))
        click(R.string.pair_button)
        approveAndSeeDashboard()
    }

    @Test
    fun refusedCodesAndRejectedPairingsStayOnThePairingScreen() {
        launch()
        field(R.string.server_label).performTextReplacement(stub.base)
        // 999999 was never issued, because issued codes start above 100000 and grow by one, so the
        // stub refuses it and the screen shows the refusal text.
        field(R.string.code_label).performTextReplacement("999999")
        click(R.string.pair_button)
        waitForText("Kod veya QR geçersiz, süresi dolmuş.")
        field(R.string.code_label).performTextReplacement(stub.issueCode("Acme"))
        click(R.string.pair_button)
        waitForText(text(R.string.pairing_tenant, "Acme"))
        // After rejection the screen shows pairing_rejected and nothing is stored as paired.
        stub.reject(stub.lastPairingId())
        waitForText(text(R.string.pairing_rejected))
        assertFalse(prefs.paired)
    }

    @Test
    fun pairsWithAQrCode() {
        launch()
        click(R.string.pair_qr_tab)
        // Without CAMERA the first scan click only shows qr_hint; the click after granting it
        // starts the scanner.
        click(R.string.qr_scan)
        waitForText(text(R.string.qr_hint))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(R.string.qr_scan)
        scenario.onActivity { activity ->
            val scan = shadowOf(activity).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
            // The scan result carries the stub's QR text, as the scanner would return it.
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, stub.issueQr("Acme")))
        }
        approveAndSeeDashboard()
    }

    @Test
    fun themeCycleIsKeptAcrossARestart() {
        pairedPrefs(stub)
        launch()
        // Two clicks lead to THEME_DARK. After the recreate a third click gives THEME_SYSTEM, so
        // the stored mode survives the restart.
        compose.onNodeWithContentDescription(text(R.string.theme_toggle)).performClick()
        compose.onNodeWithContentDescription(text(R.string.theme_toggle)).performClick()
        assertEquals(Prefs.THEME_DARK, prefs.themeMode)
        scenario.recreate()
        compose.onNodeWithContentDescription(text(R.string.theme_toggle)).performClick()
        assertEquals(Prefs.THEME_SYSTEM, prefs.themeMode)
    }

    @Test
    fun dashboardShowsTheGatewayAndItsNotices() {
        // Seeds counts 7 and 2, a server minimum of 2.0.0 that triggers update_required, and a log
        // line. The one ack enqueued below is the only source of a "1" set up here.
        pairedPrefs(stub).apply { sentCount = 7; failedCount = 2; serverMinVersion = "2.0.0"; appendLog("SMS gönderildi #5") }
        prefs.enqueueAck("{}")
        launch()
        listOf("Acme", "7", "2", "1", text(R.string.update_required, "2.0.0"), text(R.string.telephony_missing))
            .forEach { compose.onNodeWithText(it).assertExists() }
        // The log entry is shown inside a longer line, hence the substring match.
        compose.onNodeWithText("SMS gönderildi #5", substring = true).assertExists()
        click(R.string.permission_grant)
        scenario.onActivity { assertEquals(Manifest.permission.SEND_SMS, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
        click(R.string.battery_open)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Clears earlier starts and cancels all work, so gatewayStarted after refresh proves that
        // refresh starts both anew.
        shadowOf(app).clearStartedServices()
        WorkManager.getInstance(app).cancelAllWork().result.get()
        click(R.string.refresh)
        gatewayStarted()
    }

    @Test
    fun simChoiceIsKept() {
        pairedPrefs(stub)
        launch()
        click(R.string.sim_select)
        // The first click, without READ_PHONE_STATE, only asks for that permission.
        scenario.onActivity { assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // One active subscription, id 7, in slot index 1.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setCarrierName("Turkcell").buildSubscriptionInfo()
        )
        click(R.string.sim_select)
        shadowOf(app).clearStartedServices()
        // The label shows slot index 1 as slot 2. Picking it stores subscription 7 and restarts
        // the gateway service, whose start list was just cleared.
        compose.onNodeWithText("Turkcell · " + text(R.string.sim_slot, 2)).performClick()
        assertEquals(7, prefs.selectedSubscriptionId)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        scenario.recreate()
        // After recreate, the stored choice is shown again.
        compose.onNodeWithText("Turkcell · " + text(R.string.sim_slot, 2)).assertExists()
    }

    @Test
    fun unpairsAfterConfirmation() {
        pairedPrefs(stub)
        launch()
        click(R.string.unpair)
        // Cancel closes the dialog without unpairing.
        compose.onNodeWithText(text(R.string.cancel)).performClick()
        compose.onNodeWithText(text(R.string.unpair_confirm)).assertDoesNotExist()
        click(R.string.unpair)
        // Confirming returns to the pairing screen, clears paired, stops the service and cancels
        // the unique work.
        compose.onNodeWithText(text(R.string.remove)).performClick()
        compose.onNodeWithText(text(R.string.hero_sub)).assertExists()
        assertFalse(prefs.paired)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("personel360_sms_gateway").get().single().state)
    }
}
