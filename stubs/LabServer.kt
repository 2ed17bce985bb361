/*
 * Stand-in for the lab's server, which can't be had here: a small JDK HttpServer on a free
 * 127.0.0.1 port speaking the protocol of shared/GUIDE.md. Places, tags, devices and their earlier
 * history come from stubs/lab-data.json, images from stubs/images/. Bound instances, challenges,
 * profiles, previews, moves, tag changes and history events live in memory and follow only from the
 * requests. Every signed request needs a fresh, unused challenge issued to that instance and a
 * SHA256withRSA signature that verifies with the instance's stored key (else 401 or 403).
 */
package com.briletec.iwsdevices.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * handle sends each GET to image and each POST to answer; the POST body is parsed as UTF-8 JSON
 * and answered while holding this object's lock, so the in-memory maps change one request at a
 * time. Any other method, and every thrown error, becomes a JSON body with an "error" field and a
 * status: the Refusal's own status, 400 for JSON or argument errors, otherwise 500. verified
 * removes the challenge from its map before checking its owner, age or signature, so a request
 * that fails those checks still uses the challenge up. The signature must cover the action, the
 * challenge id, the nonce, the instance id and a value specific to each endpoint, joined by
 * newlines. A move removes the caller's preview before checking its deadline, then records a move
 * event and one event for each tag it adds or removes; page serves history newest first. Seed data
 * is read once in the constructor, before start.
 */
class LabServer(dataFile: File = File("stubs/lab-data.json")) {
    private class Place(val id: String, val name: String, val rank: Int, val nfcTagId: String)
    private class Device(
        val id: String, var name: String, val platform: String?, var osVersion: String?, var place: Place,
        val imageUrl: String?, val systemNumber: String?, var lastChangedAt: String?, val tags: MutableSet<String>,
    ) {
        val history = mutableListOf<JSONObject>()
    }
    private class Instance(val id: String, val key: PublicKey, val device: Device) {
        var profile: JSONObject? = null
    }
    private class Challenge(val instanceId: String, val nonce: String, val issuedAt: Long)
    private class Preview(val instanceId: String, val destinations: List<Place>, val deadline: Long)
    private class Refusal(val status: Int, message: String) : Exception(message)

    private val data = JSONObject(dataFile.readText())
    private val images = File(dataFile.absoluteFile.parentFile, "images")
    private val places = data.getJSONArray("places").objects()
        .map { Place(it.getString("id"), it.getString("name"), it.getInt("rank"), it.getString("nfcTagId")) }
    private val tags = data.getJSONArray("tags").objects()
    private val devices = LinkedHashMap<String, Device>()
    private val instances = HashMap<String, Instance>()
    private val challenges = HashMap<String, Challenge>()
    private val previews = HashMap<String, Preview>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Millis; challenges and previews expire by it. */
    @Volatile var clock: () -> Long = System::currentTimeMillis
    val url: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    init {
        data.getJSONArray("devices").objects().forEach { devices[it.getString("id")] = device(it, it.getString("id")) }
    }

    fun start(): LabServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.use(::handle) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }

    /** NFC tag id -> place name. */
    fun placeTagIds(): Map<String, String> = places.associate { it.nfcTagId to it.name }
    @Synchronized fun publicKey(appInstanceId: String): PublicKey? = instances[appInstanceId]?.key
    @Synchronized fun profile(appInstanceId: String): JSONObject? = instances[appInstanceId]?.profile

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        var type = "application/json; charset=utf-8"
        val (status, bytes) = try {
            when (exchange.requestMethod) {
                "GET" -> image(path).also { type = "image/png" }
                "POST" -> {
                    val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    200 to synchronized(this) { answer(path, body, exchange.requestHeaders) }.toString().toByteArray()
                }
                else -> throw Refusal(405, "method not allowed")
            }
        } catch (error: Exception) {
            val status = when (error) {
                is Refusal -> error.status
                is JSONException, is IllegalArgumentException -> 400
                else -> 500
            }
            status to JSONObject().put("error", error.message.orEmpty()).toString().toByteArray()
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun image(path: String): Pair<Int, ByteArray> {
        val file = File(images, path.substringAfterLast('/'))
        if (!(path.startsWith("/v1/device-tag-icons/") || path.startsWith("/v1/device-images/")) || !file.isFile) {
            throw Refusal(404, "no image $path")
        }
        return 200 to file.readBytes()
    }

    private fun answer(path: String, body: JSONObject, headers: Headers): JSONObject = when (path) {
        "/v1/app-instances" -> {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("publicKey"))))
            val id = UUID.randomUUID().toString()
            val device = device(data.getJSONObject("newDevice"), "app-${id.take(8)}")
            devices[device.id] = device
            instances[id] = Instance(id, key, device)
            JSONObject().put("appInstanceId", id)
        }
        "/v1/device-challenges" -> {
            val instance = instances[body.getString("appInstanceId")] ?: throw Refusal(401, "unknown instance")
            val id = UUID.randomUUID().toString()
            val nonce = Base64.getEncoder().encodeToString(ByteArray(16).also(random::nextBytes))
            challenges[id] = Challenge(instance.id, nonce, clock())
            JSONObject().put("challengeId", id).put("nonce", nonce)
        }
        "/v1/device-profile" -> {
            val instance = verified("profile", headers, body, body.getString("profileHash"))
            val profileJson = body.getString("deviceInfoJson")
            if (sha256(profileJson) != body.getString("profileHash")) throw Refusal(400, "profileHash does not match")
            val profile = JSONObject(profileJson)
            instance.profile = profile
            instance.device.name = "${profile.optString("model")}, Android ${profile.optString("androidVersion")}"
            instance.device.osVersion = profile.optString("androidVersion")
            JSONObject().put("device", json(instance.device))
        }
        "/v1/device-catalog" -> {
            verified("catalog", headers, body, body.getString("appInstanceId"))
            JSONObject().put("devices", JSONArray(devices.values.map(::json))).put("tagOptions", JSONArray(tags))
        }
        "/v1/device-catalog/history" -> {
            val deviceId = body.getString("deviceId")
            verified("catalog-history", headers, body, "$deviceId\n${body.get("page")}\n${body.get("pageSize")}")
            page(devices[deviceId] ?: throw Refusal(404, "unknown device"), body)
        }
        "/v1/device-history" -> page(verified("history", headers, body, "${body.get("page")}\n${body.get("pageSize")}").device, body)
        "/v1/device-moves/preview" -> {
            val tagId = body.getString("tagId")
            val device = verified("move-preview", headers, body, tagId).device
            val destinations = places.filter { it.nfcTagId.equals(tagId, ignoreCase = true) }.sortedBy { it.rank }
            if (destinations.isEmpty()) throw Refusal(404, "unknown NFC tag")
            val id = UUID.randomUUID().toString()
            val seconds = data.getInt("previewSeconds")
            previews[id] = Preview(body.getString("appInstanceId"), destinations, clock() + seconds * 1000L)
            JSONObject().put("previewId", id).put("expiresInSeconds", seconds)
                .put("destinations", JSONArray(destinations.map { JSONObject().put("id", it.id).put("name", it.name).put("rank", it.rank) }))
                .put("tags", JSONArray(tags.map { JSONObject(it.toString()).put("assigned", it.getString("id") in device.tags) }))
        }
        "/v1/device-moves" -> {
            val previewId = body.getString("previewId")
            val destinationId = body.getString("destinationId")
            val instance = verified("move", headers, body, "$previewId\n$destinationId")
            val preview = previews[previewId]?.takeIf { it.instanceId == instance.id } ?: throw Refusal(404, "unknown preview")
            previews.remove(previewId)
            if (clock() > preview.deadline) throw Refusal(410, "preview expired")
            val destination = preview.destinations.find { it.id == destinationId } ?: throw Refusal(400, "unknown destination")
            val wanted = body.optJSONArray("tagIds")?.let { ids -> (0 until ids.length()).map(ids::getString).toSet() }.orEmpty()
            if (wanted.any { id -> tags.none { it.getString("id") == id } }) throw Refusal(400, "unknown tag")
            val device = instance.device
            val now = Instant.ofEpochMilli(clock()).truncatedTo(ChronoUnit.SECONDS).toString()
            device.place = destination
            device.lastChangedAt = now
            event(device, "device_moved", "movement", "Перемещено: ${destination.name}", now)
            for (tag in tags) {
                val id = tag.getString("id")
                if (id in wanted && device.tags.add(id)) event(device, "device_tag_assigned", "tags", "Метка назначена: ${tag.getString("name")}", now)
                if (id !in wanted && device.tags.remove(id)) event(device, "device_tag_removed", "tags", "Метка снята: ${tag.getString("name")}", now)
            }
            JSONObject().put("device", json(device))
        }
        else -> throw Refusal(404, "no endpoint $path")
    }

    private fun verified(action: String, headers: Headers, body: JSONObject, value: String): Instance {
        val instance = instances[body.getString("appInstanceId")] ?: throw Refusal(401, "unknown instance")
        val challengeId = headers.getFirst("X-Device-Challenge-Id") ?: throw Refusal(401, "no challenge")
        val challenge = challenges.remove(challengeId) ?: throw Refusal(401, "unknown or used challenge")
        if (challenge.instanceId != instance.id) throw Refusal(403, "challenge of another instance")
        if (clock() - challenge.issuedAt > CHALLENGE_MILLIS) throw Refusal(401, "challenge expired")
        val proof = listOf(action, challengeId, challenge.nonce, instance.id, value).joinToString("\n")
        val valid = runCatching {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(instance.key)
                update(proof.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(headers.getFirst("X-Device-Signature").orEmpty()))
            }
        }.getOrDefault(false)
        if (!valid) throw Refusal(403, "signature does not verify")
        return instance
    }

    private fun page(device: Device, body: JSONObject): JSONObject {
        val page = body.getInt("page")
        val size = body.getInt("pageSize")
        if (page < 1 || size < 1) throw Refusal(400, "bad page")
        val newest = device.history.asReversed()
        return JSONObject().put("device", json(device))
            .put("history", JSONArray(newest.drop((page - 1) * size).take(size)))
            .put("pagination", JSONObject().put("page", page).put("pageSize", size).put("hasNext", newest.size > page * size))
    }

    private fun device(source: JSONObject, id: String): Device {
        fun text(name: String) = if (source.has(name)) source.getString(name) else null
        val place = places.first { it.id == source.getString("place") }
        val device = Device(
            id, source.getString("name"), text("platform"), text("osVersion"), place, text("imageUrl"),
            text("systemNumber"), text("lastChangedAt"), source.optJSONArray("tags")?.let { ids -> (0 until ids.length()).map(ids::getString) }.orEmpty().toMutableSet(),
        )
        source.optJSONArray("history")?.let { moves ->
            for (index in 0 until moves.length()) {
                val move = moves.getJSONArray(index)
                event(device, "device_moved", "movement", "Перемещено: ${places.first { it.id == move.getString(1) }.name}", move.getString(0))
            }
        }
        return device
    }

    private fun event(device: Device, type: String, category: String, title: String, createdAt: String) {
        device.history += JSONObject().put("id", "${device.id}-${device.history.size + 1}").put("type", type)
            .put("title", title).put("createdAt", createdAt).put("category", category)
    }

    private fun json(device: Device) = JSONObject().put("id", device.id).put("name", device.name)
        .put("platform", device.platform).put("osVersion", device.osVersion).put("placeName", device.place.name)
        .put("imageUrl", device.imageUrl).put("systemNumber", device.systemNumber).put("lastChangedAt", device.lastChangedAt)
        .put("tags", JSONArray(tags.filter { it.getString("id") in device.tags }))

    private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

    private fun sha256(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private companion object {
        const val CHALLENGE_MILLIS = 60_000L
    }
}
