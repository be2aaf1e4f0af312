/*
 * Sends a text SMS through the Android SmsManager and suspends until every message part has a sent
 * report, or until a 75-second timeout. send wraps sendInternal in withTimeoutOrNull and turns a
 * timeout into an "uncertain" result. sendInternal picks a manager, splits the body, registers a
 * broadcast receiver on a per-call action, and gives the manager one PendingIntent per part,
 * tagged with the part index. One AtomicBoolean is shared by the receiver, the send-exception path
 * and cancellation, so the receiver is unregistered and the continuation resumed at most once. The
 * companion maps SmsManager error codes to short names and messages.
 */
package com.synolio.smsgateway.sms

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

class SmsSender(private val context: Context) {

    /**
     * The default subscriptionId of -1 makes smsManager use the default manager. On timeout no
     * report arrived, so the outcome is reported as uncertain rather than failed, with a null
     * result code.
     */
    suspend fun send(recipient: String, body: String, subscriptionId: Int = -1): SmsSendResult {
        return withTimeoutOrNull(SEND_TIMEOUT_MS) {
            sendInternal(recipient, body, subscriptionId)
        } ?: SmsSendResult(
            "uncertain",
            "result_timeout",
            "Operatör sonucu alınamadı",
            null,
        )
    }

    @Suppress("DEPRECATION")
    private suspend fun sendInternal(recipient: String, body: String, subscriptionId: Int): SmsSendResult = withContext(Dispatchers.IO) {
        // A missing manager fails early, before any receiver is registered.
        val manager = smsManager(subscriptionId)
            ?: return@withContext SmsSendResult("failed", "no_sms_manager", "SMS yöneticisi kullanılamıyor", null)
        val parts = try {
            manager.divideMessage(body)
        } catch (e: Throwable) {
            return@withContext SmsSendResult("failed", "divide_failed", e.message, null)
        }
        // An empty split is treated as an empty message, and nothing is sent.
        if (parts.isNullOrEmpty()) {
            return@withContext SmsSendResult("failed", "empty_message", "Mesaj boş", null)
        }

        // A fresh UUID in the action keeps concurrent sends from receiving each other's reports.
        val action = "com.synolio.smsgateway.SMS_SENT.${UUID.randomUUID()}"
        // Maps each part index to the result code of its sent broadcast, and serves as the lock
        // for the receiver's updates.
        val partResults = HashMap<Int, Int>()
        val expectedParts = parts.size
        val done = AtomicBoolean(false)

        suspendCancellableCoroutine { continuation ->
            // Collects the sent status of every part and resumes once all parts have reported.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val part = intent?.getIntExtra(EXTRA_PART, 0) ?: 0
                    synchronized(partResults) {
                        partResults[part] = resultCode
                        // Keys are distinct part indices, so a repeated report for the same part
                        // overwrites its entry instead of counting twice. With 3 parts, completion
                        // fires on the third distinct index, and compareAndSet lets only the first
                        // completion resume.
                        if (partResults.size >= expectedParts && done.compareAndSet(false, true)) {
                            try {
                                this@SmsSender.context.unregisterReceiver(this)
                            } catch (_: Throwable) {
                            }
                            // The send succeeds only if every index from 0 to expectedParts - 1
                            // recorded RESULT_OK.
                            val success = (0 until expectedParts).all { partResults[it] == Activity.RESULT_OK }
                            if (success) {
                                continuation.resume(SmsSendResult("sent", null, null, Activity.RESULT_OK))
                            } else {
                                // The error comes from the lowest-indexed failing part. For
                                // example, if part 0 is OK, part 1 is RADIO_OFF and part 2 is
                                // NO_SERVICE, the result is radio_off. If no code is found, the
                                // generic-failure name and text are used while the code stays
                                // null.
                                val code = (0 until expectedParts).firstNotNullOfOrNull { index ->
                                    partResults[index]?.takeIf { it != Activity.RESULT_OK }
                                }
                                continuation.resume(
                                    SmsSendResult(
                                        "failed",
                                        smsErrorName(code ?: SmsManager.RESULT_ERROR_GENERIC_FAILURE),
                                        smsErrorText(code ?: SmsManager.RESULT_ERROR_GENERIC_FAILURE),
                                        code,
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Registered before sending so that early reports are not missed.
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
            ContextCompat.registerReceiver(
                this@SmsSender.context,
                receiver,
                IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )

            val sentIntents = ArrayList<PendingIntent>(expectedParts)
            for (partIndex in 0 until expectedParts) {
                val intent = Intent(action)
                    .setPackage(this@SmsSender.context.packageName)
                    .putExtra(EXTRA_PART, partIndex)
                // Request code 1000 + partIndex gives each part a distinct PendingIntent.
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
                val pending = PendingIntent.getBroadcast(
                    this@SmsSender.context,
                    1000 + partIndex,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                sentIntents.add(pending)
            }

            try {
                // A single part goes through sendTextMessage. Several parts go together through
                // the multipart call.
                if (expectedParts == 1) {
                    manager.sendTextMessage(recipient, null, parts[0], sentIntents[0], null)
                } else {
                    manager.sendMultipartTextMessage(recipient, null, parts, sentIntents, null)
                }
            } catch (e: Throwable) {
                // A synchronous send failure completes the call only if no report has already done
                // so.
                if (done.compareAndSet(false, true)) {
                    try {
                        this@SmsSender.context.unregisterReceiver(receiver)
                    } catch (_: Throwable) {
                    }
                    continuation.resume(SmsSendResult("failed", "send_exception", e.message ?: e.javaClass.simpleName, null))
                }
            }

            // Cancellation, including the timeout in send, unregisters the receiver unless a
            // result already did.
            continuation.invokeOnCancellation {
                if (done.compareAndSet(false, true)) {
                    try {
                        this@SmsSender.context.unregisterReceiver(receiver)
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun smsManager(subscriptionId: Int): SmsManager? {
        return try {
            // createForSubscriptionId is used only on API 31 and later with a non-negative id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && subscriptionId >= 0) {
                context.getSystemService(SmsManager::class.java)?.createForSubscriptionId(subscriptionId)
            } else {
                SmsManager.getDefault()
            }
        } catch (_: Throwable) {
            // If the chosen path throws, the default manager is tried, and null is returned if
            // that fails too.
            try { SmsManager.getDefault() } catch (_: Throwable) { null }
        }
    }

    companion object {
        private const val EXTRA_PART = "part"
        private const val SEND_TIMEOUT_MS = 75_000L

        /**
         * Codes without their own case get a numeric name, for example sms_error_7.
         */
        fun smsErrorName(code: Int): String = when (code) {
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic_failure"
            SmsManager.RESULT_ERROR_RADIO_OFF -> "radio_off"
            SmsManager.RESULT_ERROR_NULL_PDU -> "null_pdu"
            SmsManager.RESULT_ERROR_NO_SERVICE -> "no_service"
            else -> "sms_error_$code"
        }

        fun smsErrorText(code: Int): String = when (code) {
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Operatör gönderimi reddetti"
            SmsManager.RESULT_ERROR_RADIO_OFF -> "Radyo kapalı"
            SmsManager.RESULT_ERROR_NULL_PDU -> "Geçersiz SMS paketi"
            SmsManager.RESULT_ERROR_NO_SERVICE -> "Şebeke hizmeti yok"
            else -> "SMS hata kodu: $code"
        }
    }
}
