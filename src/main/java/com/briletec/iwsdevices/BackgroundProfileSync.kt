/*
 * Schedules the background profile sync: a periodic JobScheduler job for ProfileSyncJobService that
 * waits for any network and survives reboots. Scheduling again replaces the job under the same id.
 */
package com.briletec.iwsdevices

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

object BackgroundProfileSync {
    private const val JOB_ID = 1001
    private val INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(6)

    fun schedule(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, ProfileSyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(INTERVAL_MILLIS)
            .setPersisted(true)
            .build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }
}
