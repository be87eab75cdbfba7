// Shared plumbing of the in-process stand-ins for the outside servers (the app's backend, OpenRouter,
// the Gmail API and the OpenStreetMap tile server). Not a stand-in itself: it binds the JDK's
// com.sun.net.httpserver.HttpServer to 127.0.0.1, records each request and plays forced replies.
// Used only by the tests and the start (README); nothing in src/main uses it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/** One request as it reached a stand-in. Header names are lower-cased. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = String(body, Charsets.UTF_8)

    fun header(name: String): String? = headers[name.lowercase()]

    /** The token of an `Authorization: Bearer …` header, or null. */
    val bearer: String?
        get() = header("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    /** The body as a JSON object; a blank body is `{}`. Throws on anything else. */
    fun json(): JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)

    override fun toString() = "$method $path"
}

/** A reply; [json] and [error] build the usual ones. */
class StubReply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(o: Any, status: Int = 200, headers: Map<String, String> = emptyMap()) =
            StubReply(status, o.toString().toByteArray(Charsets.UTF_8), headers = headers)
    }
}

/** Thrown by a handler to end the request with [reply]. */
class Reject(val reply: StubReply) : RuntimeException("HTTP ${reply.status}")

/**
 * One stand-in on a fixed port of 127.0.0.1. Subclasses answer [handle]; this class keeps the
 * request log and the forced replies and does the HTTP plumbing.
 */
abstract class StubServer(val port: Int) {

    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val log = ConcurrentLinkedQueue<StubRequest>()
    private val forced = HashMap<String, ArrayDeque<StubReply>>()

    /** Every request that reached this server since the last [reset], oldest first. */
    val requests: List<StubRequest> get() = log.toList()

    /**
     * The next request to [path] (exact path, no query) gets [status] with [body] instead of its
     * normal answer; [body] defaults to this server's error shape. Calls queue up in order.
     */
    fun forceNext(path: String, status: Int, body: String? = null, headers: Map<String, String> = emptyMap()) {
        val reply = StubReply(status, (body ?: errorBody(status, "Forced HTTP $status")).toByteArray(), headers = headers)
        synchronized(forced) { forced.getOrPut(path) { ArrayDeque() }.addLast(reply) }
    }

    /** Forgets requests and forced replies; subclasses also drop their state and seeds. */
    open fun reset() {
        log.clear()
        synchronized(forced) { forced.clear() }
    }

    /** The body of an error reply in the shape the app's client for this server parses. */
    protected abstract fun errorBody(status: Int, message: String): String

    /** Answers one request; may throw [Reject]. Called under this server's lock. */
    protected abstract fun handle(r: StubRequest): StubReply

    protected fun error(status: Int, message: String, headers: Map<String, String> = emptyMap()): Nothing =
        throw Reject(StubReply(status, errorBody(status, message).toByteArray(), headers = headers))

    /** Binds the port (once per JVM) and routes it to this instance. */
    fun start() {
        portSlot(port).set(HttpHandler { dispatch(it) })
    }

    private fun dispatch(ex: HttpExchange) {
        // Handlers may load service providers (jakarta.mail); use the loader this server came from.
        Thread.currentThread().contextClassLoader = javaClass.classLoader
        val reply = try {
            val r = StubRequest(
                method = ex.requestMethod.uppercase(),
                path = ex.requestURI.path,
                query = parseQuery(ex.requestURI.rawQuery),
                headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") },
                body = ex.requestBody.use { it.readBytes() },
            )
            log.add(r)
            val next = synchronized(forced) { forced[r.path]?.removeFirstOrNull() }
            next ?: synchronized(this) { handle(r) }
        } catch (e: Reject) {
            e.reply
        } catch (e: Throwable) {
            e.printStackTrace()
            StubReply(500, errorBody(500, "stand-in failed: $e").toByteArray())
        }
        try {
            ex.responseHeaders.add("Content-Type", reply.contentType)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val noBody = reply.body.isEmpty() || reply.status == 204 || ex.requestMethod == "HEAD"
            ex.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong())
            if (!noBody) ex.responseBody.use { it.write(reply.body) }
        } finally {
            ex.close()
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { kv ->
            val k = kv.substringBefore('=')
            val v = kv.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        private val bound = HashMap<Int, AtomicReference<HttpHandler>>()

        /**
         * The handler slot of [port], binding the port on first use. Robolectric loads the tests'
         * classes once per sandbox, and plain JUnit tests load them again, so the slots live in the
         * copy of this class that the system class loader holds: the port is bound once per JVM and
         * serves whichever copy of a server called [start] last.
         */
        @JvmStatic
        fun portSlot(port: Int): AtomicReference<HttpHandler> {
            val system = runCatching {
                Class.forName(StubServer::class.java.name, true, ClassLoader.getSystemClassLoader())
            }.getOrNull()
            if (system != null && system != StubServer::class.java) {
                @Suppress("UNCHECKED_CAST")
                return system.getMethod("portSlot", Int::class.javaPrimitiveType).invoke(null, port)
                    as AtomicReference<HttpHandler>
            }
            return synchronized(bound) { bound.getOrPut(port) { bind(port) } }
        }

        private fun bind(port: Int): AtomicReference<HttpHandler> {
            val slot = AtomicReference<HttpHandler>()
            var failure: Throwable? = null
            // Created on a daemon thread so the server's own threads are daemons too and never
            // keep the JVM alive.
            thread(isDaemon = true, name = "stub-bind-$port") {
                try {
                    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
                    server.createContext("/") { ex -> slot.get().handle(ex) }
                    server.executor = Executors.newCachedThreadPool { r ->
                        Thread(r, "stub-$port").apply { isDaemon = true }
                    }
                    server.start()
                } catch (t: Throwable) {
                    failure = t
                }
            }.join()
            failure?.let { throw IllegalStateException("can't serve 127.0.0.1:$port", it) }
            return slot
        }
    }
}
