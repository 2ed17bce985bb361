/*
 * Runs the profile sync as a scheduled job on a single background thread, then reports to
 * JobScheduler, asking for a reschedule only when sync threw.
 */
package com.briletec.iwsdevices

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.Executors

class ProfileSyncJobService : JobService() {
    private val executor = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        executor.execute {
            val reschedule = try {
                ProfileSyncClient.sync(applicationContext)
                false
            } catch (_: Exception) {
                true
            }
            jobFinished(params, reschedule)
        }
        // True means work continues after this returns, so jobFinished above must always be
        // reached.
        return true
    }

    /**
     * Asks the scheduler to retry if it stops the job early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
