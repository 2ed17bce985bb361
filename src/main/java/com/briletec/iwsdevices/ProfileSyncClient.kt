/*
 * Sends the device profile to a backend in two steps. First it requests a challenge for the stored
 * app instance id. Then it posts the collected profile with a signature over a proof that binds
 * the challenge id, nonce, instance id and the profile's SHA-256 hash. The whole exchange runs
 * inside SignedDeviceRequests.run, so concurrent syncs wait on one lock. Nothing is sent until an
 * instance id is stored in the private preferences, and any non-2xx reply throws out of sync.
 * bind stores that id and the API URL: it creates the installation key under KEY_ALIAS when absent
 * and registers its public key. signedRequest runs the same challenge and signature exchange for
 * the screens' requests.
 */
package com.briletec.iwsdevices

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import org.json.JSONObject

object ProfileSyncClient {
    private const val PREFERENCES = "iwsdevices"
    private const val KEY_APP_INSTANCE_ID = "appInstanceId"
    private const val KEY_API_URL = "apiUrl"
    private const val KEY_ALIAS = "iwsdevices.installation.key"
    private const val DEFAULT_API_URL = "https://api.devicesync.example"

    fun isBound(context: Context): Boolean = preferences(context).getString(KEY_APP_INSTANCE_ID, null) != null

    fun apiUrl(context: Context): String = preferences(context).getString(KEY_API_URL, null) ?: DEFAULT_API_URL

    fun appInstanceId(context: Context): String? = preferences(context).getString(KEY_APP_INSTANCE_ID, null)

    /**
     * Blocking: creates the installation key when absent, registers its public key (Base64 of the
     * X.509 encoding) and stores apiUrl and the returned instance id. Any failure throws.
     */
    fun bind(context: Context, apiUrl: String) {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!store.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .build()
                )
            }.generateKeyPair()
        }
        val publicKey = Base64.encodeToString(store.getCertificate(KEY_ALIAS).publicKey.encoded, Base64.NO_WRAP)
        val response = request(apiUrl, "POST", "/v1/app-instances", JSONObject().put("publicKey", publicKey))
        preferences(context).edit()
            .putString(KEY_API_URL, apiUrl)
            .putString(KEY_APP_INSTANCE_ID, response.getString("appInstanceId"))
            .commit()
    }

    /**
     * Blocking: the same challenge and signed POST as sync, for any action; the body gets the
     * instance id and value is the proof's last line. Unbound or non-2xx throws
     * IllegalStateException.
     */
    fun signedRequest(context: Context, action: String, path: String, body: JSONObject, value: String): JSONObject =
        SignedDeviceRequests.run {
            val appInstanceId = appInstanceId(context) ?: throw IllegalStateException("Приложение не подключено к серверу.")
            val apiUrl = apiUrl(context)
            val challenge = request(apiUrl, "POST", "/v1/device-challenges", JSONObject().put("appInstanceId", appInstanceId))
            val challengeId = challenge.getString("challengeId")
            val challengeProof = listOf(action, challengeId, challenge.getString("nonce"), appInstanceId, value)
                .joinToString("\n")
            request(
                apiUrl,
                "POST",
                path,
                body.put("appInstanceId", appInstanceId),
                headers = mapOf(
                    "X-Device-Challenge-Id" to challengeId,
                    "X-Device-Signature" to signProof(challengeProof)
                )
            )
        }

    fun sync(context: Context): Unit = SignedDeviceRequests.run {
        // With no stored instance id, sync returns without any network call; isBound checks the
        // same key.
        val appInstanceId = preferences(context).getString(KEY_APP_INSTANCE_ID, null) ?: return@run
        val apiUrl = apiUrl(context)
        val profileJson = DeviceProfileCollector.collect(context).toString()
        // The hash covers the exact string sent as deviceInfoJson, so both fields describe
        // identical bytes.
        val profileHash = sha256(profileJson)
        val challenge = request(apiUrl, "POST", "/v1/device-challenges", JSONObject().put("appInstanceId", appInstanceId))
        val challengeId = challenge.getString("challengeId")
        // The proof is five newline-separated lines: "profile", challenge id, nonce, instance id,
        // hash; changing the order or separator changes the signed bytes.
        val challengeProof = listOf("profile", challengeId, challenge.getString("nonce"), appInstanceId, profileHash)
            .joinToString("\n")
        request(
            apiUrl,
            "POST",
            "/v1/device-profile",
            JSONObject()
                .put("appInstanceId", appInstanceId)
                .put("deviceInfoJson", profileJson)
                .put("profileHash", profileHash),
            headers = mapOf(
                "X-Device-Challenge-Id" to challengeId,
                "X-Device-Signature" to signProof(challengeProof)
            )
        )
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun request(
        apiUrl: String,
        method: String,
        path: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap()
    ): JSONObject {
        val connection = (URL("$apiUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            doOutput = true
        }
        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body.toString()) }
            val status = connection.responseCode
            // errorStream may be null, in which case response stays null; on failure the body is
            // read but only the status reaches the exception.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.let { input -> BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() } }
            if (status !in 200..299) throw IllegalStateException("HTTP $status")
            // A missing or blank 2xx body becomes an empty JSONObject, so the getString calls in
            // sync would then throw JSONException.
            return if (response.isNullOrBlank()) JSONObject() else JSONObject(response)
        } finally {
            connection.disconnect()
        }
    }

    private fun signProof(value: String): String {
        // The AndroidKeyStore must be loaded with load(null) before keys can be read from it.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val signature = Signature.getInstance("SHA256withRSA").apply {
            // If no key exists under KEY_ALIAS, getKey returns null and this cast throws.
            initSign(store.getKey(KEY_ALIAS, null) as PrivateKey)
            update(value.toByteArray(Charsets.UTF_8))
        }
        // NO_WRAP keeps the Base64 signature on one line, so it can be sent as a single header
        // value.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /**
     * Yields 64 lowercase hex characters; a negative byte formats unsigned, e.g. -1 becomes "ff".
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
