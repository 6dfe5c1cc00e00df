// Working replacement for the KAIROS web service at CallPolicy.ORIGIN, which can't be had here:
// accounts and sessions, app device tokens, push devices and presence notices, rooms with their
// event streams and actions, and media files, all kept in memory. It serves HTTPS on loopback
// with the certificate that build/android.sh makes; runs reach it through the JVM hosts file and
// trust store that the build makes too (target/service), never through CallPolicy.
package com.jalrivex.kairos.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class KairosService(port: Int = 443) : AutoCloseable {
    data class User(val id: String, val guest: Boolean)
    class Member(var canSpeak: Boolean = true, var canCamera: Boolean = true, var onBalcony: Boolean = false,
        var photoTrusted: Boolean = true, var mic: Boolean = false, var camera: Boolean = false)
    class Connection(val id: String, val userId: String) {
        val events = LinkedBlockingQueue<String>()
        @Volatile var closed = false
    }
    class Room {
        val members = ConcurrentHashMap<String, Member>()
        val connections = ConcurrentHashMap<String, Connection>()
    }
    class Notice(val id: String, val userId: String, val expires: Long, val body: JSONObject)

    private val sessions = ConcurrentHashMap<String, User>()
    private val devices = ConcurrentHashMap<String, String>()
    private val pushDevices = ConcurrentHashMap<String, MutableSet<String>>()
    private val notices = ConcurrentHashMap<String, Notice>()
    private val rooms = ConcurrentHashMap<String, Room>()
    private val media = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val random = SecureRandom()
    private val threads = Executors.newCachedThreadPool { Thread(it, "KairosService").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Each push the service sent: the device's push token and the message's data. */
    val pushes = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    init {
        val password = PASSWORD.toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("kairos.service.keystore", "target/service/service.p12")).inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.executor = threads
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                runCatching { reply(exchange, 500, JSONObject().put("error", error.message)) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject, cookie: String? = null) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun failure(exchange: HttpExchange, status: Int, message: String) =
        reply(exchange, status, JSONObject().put("error", message))

    private fun sessionCookie(value: String) = "session=$value; Path=/; Secure; HttpOnly"

    private fun newSession(user: User) = hex(32).also { sessions[it] = user }

    private fun session(exchange: HttpExchange): Pair<String, User>? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }.firstOrNull { it.startsWith("session=") }
        ?.removePrefix("session=")?.let { value -> sessions[value]?.let { value to it } }

    private fun bearer(exchange: HttpExchange): Pair<String, String>? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { token -> devices[token]?.let { token to it } }

    private fun userJson(user: User?) = JSONObject().put("user", user?.let { JSONObject().put("id", it.id).put("guest", it.guest) } ?: JSONObject.NULL)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val post = exchange.requestMethod == "POST"
        val body = if (post) runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrDefault(JSONObject()) else JSONObject()
        if (post && exchange.requestHeaders.getFirst("Origin") != ORIGIN) return failure(exchange, 403, "Недопустимый источник запроса.")
        val room = Regex("/KAIROS/api/groups/([A-Za-z0-9_-]+)(?:/([a-z-]+))?").matchEntire(path)
        val file = Regex("/(?:[A-Za-z0-9_-]+/)?api/(?:groups|direct)/([A-Za-z0-9_-]+)/media/([A-Za-z0-9_-]+)").matchEntire(path)
        when {
            post && path == "/api/auth/sign-in" -> {
                val user = if (body.optBoolean("guest")) User("guest-" + hex(4), true) else User(body.getString("user"), false)
                reply(exchange, 200, userJson(user), sessionCookie(newSession(user)))
            }
            post && path == "/api/auth/sign-out" -> {
                session(exchange)?.let { sessions.remove(it.first) }
                reply(exchange, 200, userJson(null), "session=; Max-Age=0; Path=/; Secure; HttpOnly")
            }
            path == "/api/me" -> reply(exchange, 200, userJson(session(exchange)?.second))
            post && path == "/api/auth/app-session/register" -> {
                val user = session(exchange)?.second ?: return failure(exchange, 401, "Войдите снова.")
                if (user.guest) return failure(exchange, 403, "Гостю вход приложения недоступен.")
                val previous = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (previous != null && devices[previous] != null && devices[previous] != user.id) return failure(exchange, 409, "Токен другого пользователя.")
                previous?.let(devices::remove)
                val token = hex(32).also { devices[it] = user.id }
                reply(exchange, 200, JSONObject().put("deviceToken", token).put("userId", user.id))
            }
            post && path == "/api/auth/app-session/restore" -> {
                val (_, userId) = bearer(exchange) ?: return failure(exchange, 401, "Вход приложения недействителен.")
                val current = session(exchange)?.second
                if (current != null && current.id != userId) return failure(exchange, 409, "Вошёл другой пользователь.")
                val user = User(userId, false)
                reply(exchange, 200, userJson(user), sessionCookie(newSession(user)))
            }
            post && path == "/api/auth/app-session/revoke" -> {
                val (token, _) = bearer(exchange) ?: return failure(exchange, 401, "Вход приложения недействителен.")
                devices.remove(token)
                reply(exchange, 200, JSONObject())
            }
            post && path == "/api/push/device" -> {
                val (_, userId) = bearer(exchange) ?: return failure(exchange, 401, "Вход приложения недействителен.")
                if (body.optString("expectedUserId") != userId || body.optString("token").isBlank()) return failure(exchange, 403, "Другой пользователь.")
                pushDevices.getOrPut(userId) { ConcurrentHashMap.newKeySet() }.add(body.getString("token"))
                reply(exchange, 200, JSONObject().put("ok", true))
            }
            path.startsWith("/api/push/notices/") -> {
                val (_, userId) = bearer(exchange) ?: return failure(exchange, 401, "Вход приложения недействителен.")
                val notice = notices[path.substringAfterLast('/')]?.takeIf { it.userId == userId && it.expires > System.currentTimeMillis() }
                    ?: return failure(exchange, 404, "Уведомление устарело.")
                reply(exchange, 200, notice.body)
            }
            room != null -> room(exchange, room.groupValues[1], room.groupValues[2], body)
            file != null -> {
                session(exchange) ?: return failure(exchange, 401, "Войдите снова.")
                val (type, bytes) = media[file.groupValues[1] + "/" + file.groupValues[2]] ?: return failure(exchange, 404, "Файл не найден.")
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            else -> failure(exchange, 404, "Нет такого адреса.")
        }
    }

    private fun state(room: Room, userId: String): JSONObject {
        val member = room.members.getOrPut(userId) { Member() }
        return JSONObject().put("me", JSONObject().put("user_id", userId).put("can_speak", member.canSpeak)
            .put("can_camera", member.canCamera).put("onBalcony", member.onBalcony).put("photoTrusted", member.photoTrusted)
            .put("mic", member.mic).put("camera", member.camera))
            .put("members", JSONArray(room.members.keys.sorted()))
    }

    private fun room(exchange: HttpExchange, group: String, action: String, body: JSONObject) {
        val user = session(exchange)?.second ?: return failure(exchange, 401, "Войдите снова.")
        val room = rooms.getOrPut(group) { Room() }
        if (action == "events") return events(exchange, room, user)
        if (action.isEmpty()) return reply(exchange, 200, state(room, user.id))
        val connection = room.connections[body.optString("connection")]?.takeIf { it.userId == user.id && !it.closed }
            ?: return failure(exchange, 409, "Соединение с комнатой закрыто. Войдите снова.")
        val member = room.members.getOrPut(user.id) { Member() }
        when (action) {
            "voice" -> reply(exchange, 200, JSONObject().put("url", "wss://calls.example/rtc").put("token", hex(24)).put("speechActivity", true))
            "mic", "camera" -> {
                val enabled = body.optBoolean("enabled")
                val allowed = !member.onBalcony && if (action == "mic") member.canSpeak else member.canCamera
                if (enabled && !allowed) return failure(exchange, 403, "Ведущий не разрешил это устройство.")
                if (action == "mic") member.mic = enabled else member.camera = enabled
                reply(exchange, 200, JSONObject())
            }
            "seat" -> {
                member.onBalcony = body.optString("place") != "stage"
                reply(exchange, 200, state(room, user.id))
            }
            "leave" -> {
                connection.closed = true
                room.connections.remove(connection.id)
                reply(exchange, 200, JSONObject())
            }
            "heartbeat", "speech-activity", "music-mode" -> reply(exchange, 200, JSONObject())
            else -> failure(exchange, 404, "Нет такого действия.")
        }
    }

    private fun events(exchange: HttpExchange, room: Room, user: User) {
        val resumed = exchange.requestHeaders.getFirst("Last-Event-ID")?.let { room.connections[it] }?.takeIf { it.userId == user.id && !it.closed }
        val connection = resumed ?: Connection(hex(16), user.id).also { room.connections[it.id] = it }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val output = exchange.responseBody
        fun write(text: String) {
            output.write(text.toByteArray())
            output.flush()
        }
        try {
            write("event: connected\nid: ${connection.id}\ndata: ${JSONObject().put("connection", connection.id)}\n\n")
            write("event: state\ndata: ${state(room, user.id)}\n\n")
            while (!connection.closed && !stopped) {
                write(connection.events.poll(15, TimeUnit.SECONDS) ?: ": ping\n\n")
            }
            // Events raised together with the closing one still go out.
            while (true) write(connection.events.poll() ?: break)
        } catch (_: IOException) {
            // The app closed the stream.
        }
    }

    @Volatile private var stopped = false

    /** Sets what a room's host allows a member. */
    fun member(group: String, userId: String): Member = rooms.getOrPut(group) { Room() }.members.getOrPut(userId) { Member() }

    /** Sends an event to each live connection of the user in the room; removed and entry-denied close them. */
    fun raise(group: String, userId: String, name: String, data: JSONObject = JSONObject()) {
        val room = rooms[group] ?: return
        room.connections.values.filter { it.userId == userId && !it.closed }.forEach {
            it.events.add("event: $name\ndata: $data\n\n")
            if (name == "removed" || name == "entry-denied") {
                it.closed = true
                room.connections.remove(it.id)
            }
        }
    }

    /** Someone entered a room: a presence notice for the user, pushed to each of the user's devices. */
    fun presence(userId: String, name: String, roomTitle: String, roomId: String): String {
        val id = UUID.randomUUID().toString()
        val expires = System.currentTimeMillis() + 300_000
        notices[id] = Notice(id, userId, expires, JSONObject().put("id", id).put("expires", expires).put("roomId", roomId)
            .put("basePath", "").put("name", name).put("roomTitle", roomTitle))
        pushDevices[userId].orEmpty().forEach { pushes.add(it to mapOf("kind" to "presence", "noticeId" to id)) }
        return id
    }

    /** A media file of a group's chat. */
    fun putMedia(group: String, name: String, type: String, bytes: ByteArray) {
        media["$group/$name"] = type to bytes
    }

    fun deviceTokens(userId: String): List<String> = devices.filterValues { it == userId }.keys.toList()

    override fun close() {
        stopped = true
        server.stop(0)
        threads.shutdownNow()
    }

    companion object {
        const val ORIGIN = "https://calls.example"
        const val PASSWORD = "kairos-service"
    }
}
