/*
 * Keeps one periodic JobScheduler job per subscription, keyed by the hash of its id, and downloads
 * the subscription when that job runs. syncOne reads the stored subscription and either schedules
 * or cancels the job. It has to be called again whenever enabled, autoUpdate or updateInterval
 * changes. UpdateJob reloads the subscription named in the job extras and passes it to
 * AngConfigManager.updateConfigViaSub on a new thread.
 */
package com.belvetec.ang.handler

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.belvetec.ang.dto.entities.SubscriptionCache
import kotlin.concurrent.thread

/** Periodic refresh of subscriptions through the platform JobScheduler. */
object SubscriptionUpdater {
    private const val EXTRA_ID = "subscription_id"
    private const val MIN_INTERVAL_MINUTES = 15L

    /**
     * Schedules the refresh of subscription [id] every `updateInterval` minutes while it is enabled
     * with `autoUpdate` on; cancels it otherwise.
     */
    fun syncOne(context: Context, id: String) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val item = MmkvManager.decodeSubscription(id)
        if (item == null || !item.enabled || !item.autoUpdate) {
            scheduler.cancel(jobId(id))
            return
        }
        // Intervals under 15 minutes are raised to 15, the shortest period JobScheduler allows:
        // updateInterval 5 becomes 15 × 60,000 = 900,000 ms, and 60 becomes 3,600,000 ms.
        // Scheduling the same job id again replaces the earlier job.
        val job = JobInfo.Builder(jobId(id), ComponentName(context, UpdateJob::class.java))
            .setPeriodic(item.updateInterval.coerceAtLeast(MIN_INTERVAL_MINUTES) * 60_000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(PersistableBundle().apply { putString(EXTRA_ID, id) })
            .build()
        scheduler.schedule(job)
    }

    /**
     * Two ids with the same hash code share one job slot.
     */
    private fun jobId(id: String) = id.hashCode()

    /** Downloads one subscription with its stored user agent and headers. */
    class UpdateJob : JobService() {
        override fun onStartJob(params: JobParameters): Boolean {
            // Returning false tells the system that no work is pending, so the job is not kept
            // running.
            val id = params.extras.getString(EXTRA_ID) ?: return false
            val item = MmkvManager.decodeSubscription(id) ?: return false
            thread {
                AngConfigManager.updateConfigViaSub(SubscriptionCache(id, item))
                jobFinished(params, false)
            }
            // True keeps the job alive until the thread calls jobFinished; false there asks for no
            // retry.
            return true
        }

        override fun onStopJob(params: JobParameters): Boolean = true
    }
}
