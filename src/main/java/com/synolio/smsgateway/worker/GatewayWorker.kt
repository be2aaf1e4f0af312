package com.synolio.smsgateway.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService
import java.util.concurrent.TimeUnit

/** Periodic watchdog: while paired, (re)starts the gateway service. */
class GatewayWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (Prefs(applicationContext).paired) GatewayService.start(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "personel360_sms_gateway"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(GatewayWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
