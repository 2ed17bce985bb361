/*
 * Binding, the background profile sync job and its scheduling, the unbound path and a refused
 * signature, against the stub lab server.
 */
package com.briletec.iwsdevices

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.security.KeyPairGenerator
import java.security.KeyStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService

@RunWith(RobolectricTestRunner::class)
class ProfileSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val lab = startLab()

    @After
    fun stopLab() = lab.stop()

    @Test
    fun bindStoresInstanceAndServerHoldsItsKey() {
        ProfileSyncClient.bind(context, lab.url)
        val id = ProfileSyncClient.appInstanceId(context)!!
        assertTrue(ProfileSyncClient.isBound(context))
        assertEquals(lab.url, ProfileSyncClient.apiUrl(context))
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The server holds the same public key as the keystore's certificate under the
        // installation alias.
        assertEquals(store.getCertificate(KEY_ALIAS).publicKey, lab.publicKey(id))
    }

    @Test
    fun syncJobSendsCollectedProfileAndFinishes() {
        ProfileSyncClient.bind(context, lab.url)
        // isRescheduleNeeded false means the job reported success.
        assertFalse(runJob().isRescheduleNeeded)
        val stored = lab.profile(ProfileSyncClient.appInstanceId(context)!!)!!
        // The stored profile has exactly the keys a fresh collect gives.
        assertEquals(DeviceProfileCollector.collect(context).keys().asSequence().toSet(), stored.keys().asSequence().toSet())
        assertEquals(Build.MODEL, stored.getString("model"))
    }

    @Test
    fun bootAndUpdateScheduleThePeriodicNetworkJob() {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Clearing first lets single() check that each broadcast alone schedules exactly one
            // job.
            scheduler.cancelAll()
            context.sendBroadcast(Intent(action).setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            val job = scheduler.allPendingJobs.single()
            assertEquals(ProfileSyncJobService::class.java.name, job.service.className)
            // The service needs JobService.PERMISSION_BIND, which the scheduler requires before it
            // binds.
            assertEquals(JobService.PERMISSION_BIND, context.packageManager.getServiceInfo(job.service, 0).permission)
            assertTrue(job.isPeriodic && job.isPersisted)
            @Suppress("DEPRECATION")
            assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        }
        scheduler.cancelAll()
        // Any other action, called straight into onReceive, schedules nothing.
        ProfileSyncBootReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun unboundAppSendsNothing() {
        // The API URL setting points at a stopped server, so any send would fail with an IOException.
        context.getSharedPreferences("iwsdevices", Context.MODE_PRIVATE).edit().putString("apiUrl", lab.url).commit()
        lab.stop()
        // The job finishes cleanly without asking for a retry.
        assertFalse(runJob().isRescheduleNeeded)
        // Signing without a binding throws IllegalStateException instead of sending.
        assertThrows(IllegalStateException::class.java) {
            ProfileSyncClient.signedRequest(context, "catalog", "/v1/device-catalog", JSONObject(), "")
        }
    }

    @Test
    fun signatureByAnotherKeyIsRefusedOnScreen() {
        ProfileSyncClient.bind(context, lab.url)
        val id = ProfileSyncClient.appInstanceId(context)!!
        // A new pair under the installation alias; the server still holds the old public key.
        KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            .apply { initialize(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN).build()) }
            .generateKeyPair()
        // Home loads this device's history with a signed request; the refusal shows in its place.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Searches every TextView in the window for the refusal text.
        waitFor { "HTTP 403" in home.window.decorView.texts() }
        // The refused signature makes the job ask for a reschedule, and the server keeps no
        // profile for the instance.
        assertTrue(runJob().isRescheduleNeeded)
        assertNull(lab.profile(id))
    }

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun runJob(): ShadowJobService {
        // create() runs the service's onCreate before the job starts.
        val service = Robolectric.buildService(ProfileSyncJobService::class.java).create().get()
        // JobParameters has no public constructor; the scheduler's own fills every field.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val values = constructor.parameterTypes.map {
            when (it) {
                // Primitive parameters cannot take null, since newInstance would throw
                // IllegalArgumentException, so they get 0 and false.
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        // onStartJob returning true means the work goes on in the background, so the test waits
        // for jobFinished.
        assertTrue(service.onStartJob(constructor.newInstance(*values.toTypedArray()) as JobParameters))
        val job = shadowOf(service)
        waitFor { job.isJobFinished }
        return job
    }

    private companion object {
        /**
         * This must be the alias the app keys under; otherwise getCertificate in the first test
         * returns null.
         */
        const val KEY_ALIAS = "iwsdevices.installation.key"
    }
}
