// Replacement for the app's own backend (the /api/v1 server behind cloud/CloudApi, cloud/CloudAuth,
// domain/SiteApi, domain/WebsiteLodger and the telemetry upload), which can't be reached here.
// A small working server on 127.0.0.1:18080 with only the endpoints the app calls: it keeps what it
// is sent in memory and answers from it. Used only by the tests and the start (README).
package stubs

import jakarta.mail.internet.ContentDisposition
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the app's /api/v1 calls on port 18080 by splitting the path into segments and matching
 * method and segments to handlers, which read and change in-memory accounts, reports, website
 * lodges, telemetry bodies and sign-out tokens. A bearer token must start with `fb-`; the rest is
 * the key of a sign-in route, and the first request that needs an account creates one for an
 * unknown key. Tests set the seed fields (operators, config, auth methods, resend wait, clock) to
 * shape answers and read state back through copies taken under the object's lock. reset() restores
 * every seed and clears all kept state.
 */
class BackendServer : StubServer(18080) {

    /** One photo part of a report upload. */
    class Photo(val name: String, val contentType: String, val bytes: ByteArray)

    /** A report as the server holds it: the last `report` JSON sent for its client_report_id. */
    class StoredReport(val publicId: String, val accountUid: String, var json: JSONObject) {
        var photos: List<Photo> = emptyList()
        var photoLinks = false
        var beacon = false
        /** How many uploads reached this record (first upload + edits). */
        var uploads = 0
        val clientReportId: String get() = json.optString("client_report_id")
    }

    /** A sign-in route of an account; [key] is the part of its `fb-` token after the prefix. */
    class Identity(val id: Long, val kind: String, val key: String, val email: String?, val primary: Boolean) {
        var contact = false
        var lastUsedAt: Long? = null
    }

    class Account(val uid: String) {
        val identities = mutableListOf<Identity>()
        var publicName: String? = null
        var leaderboardOptIn = false
        var displayName = ""
        var phone = ""
        var contactEmail = ""
        var registered = false
        var inviteCode: String? = null
        val verifiedEmails: List<String> get() = identities.mapNotNull { it.email }
    }

    /** One entry of GET /operators. */
    data class Operator(
        val name: String,
        val idLocationHint: String? = null,
        val idFormat: String? = null,
        val idExample: String? = null,
    )

    /** A report lodged with the website, by its public ref. */
    class Lodge(val ref: String, var status: String, var emailHint: String, var device: String?) {
        var lastSentAt: Long? = null
        var resends = 0
    }

    // ---- seeds (tests set these; reset() restores them) ------------------------------------------

    /** GET /operators. No canned list: empty until a test sets it. */
    var operators: List<Operator> = emptyList()
    /** GET /config `multi_device`. */
    var multiDevice = 0
    /** GET /auth/methods. */
    var authMethods: List<String> = DEFAULT_METHODS
    /** Seconds before a lodge confirmation may be resent again. */
    var resendWaitSeconds = 60L
    /** The server's clock (ms); tests may move it. */
    var clock: () -> Long = System::currentTimeMillis

    // ---- kept state ---------------------------------------------------------------------------------

    private val accountList = mutableListOf<Account>()
    private val reportList = mutableListOf<StoredReport>()
    private val lodgeMap = LinkedHashMap<String, Lodge>()
    private val telemetryList = mutableListOf<JSONObject>()
    private val signOutList = mutableListOf<String>()
    private var serial = 0L

    val accounts: List<Account> get() = synchronized(this) { accountList.toList() }
    val reports: List<StoredReport> get() = synchronized(this) { reportList.toList() }
    val lodges: Map<String, Lodge> get() = synchronized(this) { LinkedHashMap(lodgeMap) }
    /** Each POST /telemetry body, in arrival order. */
    val telemetry: List<JSONObject> get() = synchronized(this) { telemetryList.toList() }
    /** The tokens POST /auth/signout was called with. */
    val signOuts: List<String> get() = synchronized(this) { signOutList.toList() }

    /** The account a `fb-<key>` token signs in to, or null if none was made yet. */
    fun account(key: String): Account? = synchronized(this) { findAccount(key.removePrefix("fb-")) }

    /** Creates the account that `fb-<key>` signs in to, with its first sign-in route. */
    fun seedAccount(key: String, kind: String = "email", email: String? = emailOf(key)): Account =
        synchronized(this) {
            val k = key.removePrefix("fb-")
            findAccount(k) ?: Account("u${++serial}").also {
                it.identities += Identity(++serial, kind, k, email, primary = true)
                accountList += it
            }
        }

    /** Adds or replaces the website record behind [ref]; [device] (an install id) limits who may ask. */
    fun setLodge(
        ref: String,
        status: String = "pending_verification",
        emailHint: String = "r***@example.com",
        device: String? = null,
    ): Lodge = synchronized(this) { Lodge(ref, status, emailHint, device).also { lodgeMap[ref] = it } }

    override fun reset() = synchronized(this) {
        super.reset()
        operators = emptyList(); multiDevice = 0; authMethods = DEFAULT_METHODS
        resendWaitSeconds = 60L; clock = System::currentTimeMillis
        accountList.clear(); reportList.clear(); lodgeMap.clear(); telemetryList.clear(); signOutList.clear()
    }

    override fun errorBody(status: Int, message: String): String =
        JSONObject().put("detail", message).put("reason", REASONS[status] ?: "error").toString()

    private fun fail(status: Int, detail: String, reason: String, extra: JSONObject.() -> Unit = {}): Nothing =
        throw Reject(StubReply.json(JSONObject().put("detail", detail).put("reason", reason).apply(extra), status))

    // ---- routing --------------------------------------------------------------------------------------

    override fun handle(r: StubRequest): StubReply {
        val path = r.path.trimEnd('/')
        if (!path.startsWith(API)) fail(404, "Not Found", "not_found")
        val seg = path.removePrefix(API).split('/').filter { it.isNotEmpty() }
        // A bearer token is optional on some endpoints but, when sent, must be one this server knows.
        val token = r.bearer
        if (token != null && !token.startsWith("fb-")) fail(401, "Invalid or expired token", "invalid_token")
        val me by lazy { signedIn(token) }
        val m = r.method
        return when {
            m == "GET" && seg == listOf("auth", "methods") -> ok(JSONObject().put("methods", JSONArray(authMethods)))
            m == "GET" && seg == listOf("operators") -> ok(operatorsJson())
            m == "GET" && seg == listOf("config") -> ok(JSONObject().put("multi_device", multiDevice))
            m == "POST" && seg == listOf("reports", "duplicate-check") -> ok(duplicateCheck(r.json(), token?.let { signedIn(it) }))
            m == "POST" && seg == listOf("telemetry") -> telemetry(r)
            m == "GET" && seg.size == 2 && seg[0] == "lodge" -> lodgeStatus(seg[1], r.query["device"])
            m == "POST" && seg.size == 3 && seg[0] == "lodge" && seg[2] == "resend" -> resend(seg[1], r.header("X-SPC-Device"))
            m == "POST" && seg == listOf("reports") -> upload(me, r)
            m == "GET" && seg == listOf("reports") -> ok(JSONObject().put("reports", JSONArray(reportList.filter { it.accountUid == me.uid }.map(::reportJson))))
            m == "POST" && seg.size == 3 && seg[0] == "reports" && seg[2] == "photo-links" -> photoLinks(me, seg[1], r.json(), r)
            seg == listOf("me") && m == "GET" -> ok(profile(me))
            seg == listOf("me") && m == "PUT" -> ok(putMe(me, r.json()))
            seg == listOf("me") && m == "PATCH" -> ok(patchMe(me, r.json()))
            seg == listOf("me") && m == "DELETE" -> ok(deleteMe(me))
            m == "POST" && seg == listOf("auth", "register") -> ok(register(me, r.json()))
            m == "POST" && seg == listOf("auth", "signout") -> ok(signOut(me, token!!))
            m == "GET" && seg == listOf("me", "identities") -> ok(identities(me, token!!))
            m == "POST" && seg == listOf("me", "identities", "email-link") -> ok(link(me, token!!, "email", r.json()))
            m == "POST" && seg == listOf("me", "identities", "google") -> ok(link(me, token!!, "google", r.json()))
            m == "DELETE" && seg.size == 3 && seg[0] == "me" && seg[1] == "identities" -> ok(unlink(me, token!!, seg[2]))
            else -> fail(404, "Not Found", "not_found")
        }
    }

    private fun ok(o: JSONObject) = StubReply.json(o)

    // ---- accounts ---------------------------------------------------------------------------------------

    /** The address an e-mail sign-in key stands for: the Firebase stand-in's uids read `email:<address>`. */
    private fun emailOf(key: String): String? = key.takeIf { '@' in it }?.removePrefix("email:")

    private fun findAccount(key: String): Account? = accountList.firstOrNull { a -> a.identities.any { it.key == key } }

    /** The account of an `fb-` token, made on first sight; 401 without a token. */
    private fun signedIn(token: String?): Account {
        if (token == null) fail(401, "Not signed in", "missing_token")
        val key = token.removePrefix("fb-")
        if (key.isBlank()) fail(401, "Invalid or expired token", "invalid_token")
        val account = findAccount(key) ?: Account("u${++serial}").also {
            it.identities += Identity(++serial, if ('@' in key) "email" else "google", key, emailOf(key), primary = true)
            accountList += it
        }
        account.identities.first { it.key == key }.lastUsedAt = clock()
        return account
    }

    private fun profile(a: Account): JSONObject = JSONObject()
        .put("uid", a.uid)
        .put("email", a.identities.firstOrNull { it.primary }?.email ?: JSONObject.NULL)
        .put("verified_emails", JSONArray(a.verifiedEmails))
        .put("display_name", a.displayName)
        .put("phone", a.phone)
        .put("contact_email", a.contactEmail)
        .put("public_name", a.publicName ?: JSONObject.NULL)
        .put("nickname", a.publicName ?: "")
        .put("leaderboard_opt_in", a.leaderboardOptIn)
        .put("registered", a.registered)

    private fun putMe(a: Account, body: JSONObject): JSONObject {
        a.publicName = body.optString("public_name").trim().takeIf { it.isNotEmpty() && !body.isNull("public_name") }
        a.leaderboardOptIn = body.optBoolean("leaderboard_opt_in", a.leaderboardOptIn)
        return profile(a)
    }

    /** Only the fields present in the body change. */
    private fun patchMe(a: Account, body: JSONObject): JSONObject {
        fun field(k: String) = if (body.has(k)) (if (body.isNull(k)) "" else body.optString(k).trim()) else null
        field("display_name")?.let { a.displayName = it }
        field("phone")?.let { a.phone = it }
        field("contact_email")?.let { a.contactEmail = it }
        return profile(a)
    }

    private fun deleteMe(a: Account): JSONObject {
        accountList.remove(a)
        reportList.removeAll { it.accountUid == a.uid }
        return JSONObject().put("deleted", true)
    }

    private fun register(a: Account, body: JSONObject): JSONObject {
        a.registered = true
        body.optString("invite_code").takeIf { it.isNotBlank() }?.let { a.inviteCode = it }
        return profile(a)
    }

    private fun signOut(a: Account, token: String): JSONObject {
        signOutList += token
        return JSONObject().put("signed_out", true).put("uid", a.uid)
    }

    private fun identityJson(i: Identity, token: String) = JSONObject()
        .put("id", i.id)
        .put("kind", i.kind)
        .put("label", if (i.kind == "google") "Google" else i.email ?: i.key)
        .put("email", i.email ?: JSONObject.NULL)
        .put("primary", i.primary)
        .put("contact", i.contact)
        .put("current", "fb-${i.key}" == token)
        .put("last_used_at", i.lastUsedAt?.let(::iso) ?: JSONObject.NULL)

    private fun identities(a: Account, token: String) =
        JSONObject().put("identities", JSONArray(a.identities.map { identityJson(it, token) }))

    /** Links the identity an `fb-` ID token stands for; 409 when another account already has it. */
    private fun link(a: Account, token: String, kind: String, body: JSONObject): JSONObject {
        val idToken = body.optString("id_token")
        if (!idToken.startsWith("fb-") || idToken.length <= 3) fail(400, "Invalid ID token", "invalid_id_token")
        val key = idToken.removePrefix("fb-")
        val owner = findAccount(key)
        if (owner != null && owner !== a) fail(409, "That sign-in is already used by another account", "identity_in_use")
        val identity = a.identities.firstOrNull { it.key == key }
            ?: Identity(++serial, kind, key, emailOf(key), primary = false).also { a.identities += it }
        if (kind == "email" && body.optBoolean("contact")) {
            a.identities.forEach { it.contact = it === identity }
            identity.email?.let { a.contactEmail = it }
        }
        return identities(a, token)
    }

    private fun unlink(a: Account, token: String, id: String): JSONObject {
        val identity = a.identities.firstOrNull { it.id.toString() == id } ?: fail(404, "No such sign-in method", "not_found")
        if (a.identities.size == 1) fail(409, "The last sign-in method can't be removed", "last_identity")
        a.identities.remove(identity)
        return identities(a, token)
    }

    // ---- reports ------------------------------------------------------------------------------------------

    /** POST /reports: multipart `report` (JSON), optional `photo_links`/`beacon`, file parts `images`. */
    private fun upload(a: Account, r: StubRequest): StubReply {
        val type = r.header("Content-Type").orEmpty()
        if (!type.startsWith("multipart/", ignoreCase = true)) fail(415, "Expected multipart/form-data", "bad_request")
        val mp = MimeMultipart(ByteArrayDataSource(r.body, type))
        var report: JSONObject? = null
        var links = false
        var beacon = false
        val photos = mutableListOf<Photo>()
        for (i in 0 until mp.count) {
            val part = mp.getBodyPart(i)
            val cd = ContentDisposition(part.getHeader("Content-Disposition")?.firstOrNull() ?: continue)
            val bytes = part.inputStream.use { it.readBytes() }
            when (cd.getParameter("name")) {
                "report" -> report = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                    ?: fail(400, "report is not JSON", "bad_report")
                "photo_links" -> links = String(bytes).trim() == "1"
                "beacon" -> beacon = String(bytes).trim() == "1"
                "images" -> photos += Photo(
                    cd.getParameter("filename") ?: "photo_${photos.size + 1}.jpg",
                    part.contentType?.substringBefore(';')?.trim() ?: "application/octet-stream",
                    bytes,
                )
            }
        }
        val json = report ?: fail(400, "Missing report part", "bad_report")
        val clientId = json.optString("client_report_id")
        if (clientId.isBlank()) fail(422, "client_report_id is required", "bad_report")
        val existing = reportList.firstOrNull { it.accountUid == a.uid && it.clientReportId == clientId }
        val stored = existing ?: StoredReport("r${++serial}", a.uid, json).also { reportList += it }
        stored.json = json
        stored.uploads++
        if (photos.isNotEmpty()) stored.photos = photos
        if (links) {
            stored.photoLinks = true
            stored.beacon = beacon
        }
        val out = JSONObject()
            .put("id", stored.publicId)
            .put("public_id", stored.publicId)
            .put("client_report_id", clientId)
            .put("created", existing == null)
            .put("photos", stored.photos.size)
        if (links) out.put("photo_links", linksJson(stored, r))
        return StubReply.json(out, if (existing == null) 201 else 200)
    }

    private fun photoLinks(a: Account, publicId: String, body: JSONObject, r: StubRequest): StubReply {
        val stored = reportList.firstOrNull { it.accountUid == a.uid && it.publicId == publicId }
            ?: fail(404, "No such report", "not_found")
        stored.photoLinks = true
        stored.beacon = body.optBoolean("beacon")
        return ok(JSONObject().put("public_id", publicId).put("photo_links", linksJson(stored, r)))
    }

    /** Where the hosted photos (and the open beacon) would be; these addresses are not served. */
    private fun linksJson(s: StoredReport, r: StubRequest): JSONObject {
        val host = "http://" + (r.header("Host") ?: "127.0.0.1:$port")
        return JSONObject()
            .put("urls", JSONArray(s.photos.indices.map { "$host/p/${s.publicId}/${it + 1}.jpg" }))
            .put("beacon", if (s.beacon) "$host/b/${s.publicId}.gif" else JSONObject.NULL)
    }

    private fun reportJson(s: StoredReport): JSONObject = JSONObject(s.json.toString())
        .put("public_id", s.publicId)
        .put("photo_links", s.photoLinks)
        .put("photos", JSONArray(s.photos.map { JSONObject().put("name", it.name).put("size", it.bytes.size) }))

    // ---- duplicate check --------------------------------------------------------------------------------------

    /** Request `{operator_name, device_id, lat, lng, devices[]}`, answered in the shape SiteApi parses. */
    private fun duplicateCheck(body: JSONObject, asker: Account?): JSONObject {
        val lat = body.optDouble("lat").takeIf { !it.isNaN() }
        val lng = body.optDouble("lng").takeIf { !it.isNaN() }
        val list = body.optJSONArray("devices")
        val asked = if (list != null && list.length() > 0) {
            (0 until list.length()).map { i -> list.optJSONObject(i) ?: JSONObject() }
                .map { it.optString("operator_name") to it.optString("device_id") }
        } else listOf(body.optString("operator_name") to body.optString("device_id"))
        val results = asked.map { (op, id) -> duplicateOf(op, id, lat, lng, asker) }
        val top = JSONObject(results.first().toString())
        if (list != null) top.put("results", JSONArray(results))
        return top
    }

    private fun duplicateOf(operator: String, deviceId: String, lat: Double?, lng: Double?, asker: Account?): JSONObject {
        val wantOp = operator.trim().lowercase()
        val wantId = normId(deviceId)
        val now = clock()
        val match = if (wantOp.isEmpty() || wantId.isEmpty()) null else reportList.mapNotNull { s ->
            val j = s.json
            val pairs = buildList {
                add(j.optString("brand") to j.optString("device_id"))
                j.optJSONArray("devices")?.let { d ->
                    for (i in 0 until d.length()) d.optJSONObject(i)?.let { add(it.optString("operator") to it.optString("device_id")) }
                }
            }
            if (pairs.none { (o, d) -> o.trim().lowercase() == wantOp && normId(d) == wantId }) return@mapNotNull null
            val rLat = j.optDouble("lat").takeIf { !it.isNaN() }
            val rLng = j.optDouble("lng").takeIf { !it.isNaN() }
            val distance = if (lat != null && lng != null && rLat != null && rLng != null) metres(lat, lng, rLat, rLng) else null
            if (distance != null && distance > NEAR_M) return@mapNotNull null
            Triple(s, distance, if (j.isNull("sent_at")) j.optLong("created_at") else j.optLong("sent_at"))
        }.maxByOrNull { it.third }
        if (match == null) {
            return JSONObject().put("possible_duplicate", false).put("reason", JSONObject.NULL)
                .put("last_reported_ago", JSONObject.NULL).put("by_you", false)
        }
        val (s, distance, at) = match
        val own = asker != null && s.accountUid == asker.uid
        return JSONObject()
            .put("possible_duplicate", true)
            .put("reason", "same_device_recent")
            .put("last_reported_ago", ago(now - at))
            .put("by_you", own)
            .put("details", JSONObject()
                .put("operator", operator.trim())
                .put("device_id", deviceId.trim())
                .put("own", own)
                .put("lodged_at", iso(at))
                .put("distance_m", distance?.toInt() ?: JSONObject.NULL)
                .put("ref", s.json.optString("ref").ifBlank { s.publicId }))
    }

    // ---- website lodging -----------------------------------------------------------------------------------------

    private fun lodgeFor(ref: String, device: String?): Lodge {
        val lodge = lodgeMap[ref]
        if (lodge == null || (lodge.device != null && device != lodge.device)) {
            throw Reject(StubReply.json(JSONObject().put("detail", "Unknown report").put("reason", "not_found")
                .put("message", "The website doesn't know this report from this phone."), 404))
        }
        return lodge
    }

    private fun lodgeStatus(ref: String, device: String?): StubReply =
        ok(lodgeFor(ref, device).let { JSONObject().put("ref", it.ref).put("status", it.status) })

    private fun resend(ref: String, device: String?): StubReply {
        val lodge = lodgeFor(ref, device)
        if (lodge.status != "pending_verification") {
            return StubReply.json(JSONObject().put("detail", "Not pending").put("reason", "not_pending")
                .put("status", lodge.status)
                .put("message", "This report is no longer waiting for confirmation."), 409)
        }
        val now = clock()
        val last = lodge.lastSentAt
        if (last != null && now - last < resendWaitSeconds * 1000) {
            val wait = ((resendWaitSeconds * 1000 - (now - last) + 999) / 1000).coerceAtLeast(1)
            return StubReply.json(JSONObject().put("detail", "Too soon").put("reason", "too_soon")
                .put("resend_wait", wait)
                .put("message", "Please wait $wait seconds before asking for another email."),
                429, mapOf("Retry-After" to wait.toString()))
        }
        lodge.lastSentAt = now
        lodge.resends++
        return ok(JSONObject().put("sent", true).put("email_hint", lodge.emailHint).put("resend_wait", resendWaitSeconds))
    }

    // ---- operators, telemetry --------------------------------------------------------------------------------------

    private fun operatorsJson() = JSONObject().put("operators", JSONArray(operators.map { o ->
        JSONObject().put("name", o.name)
            .put("id_location_hint", o.idLocationHint ?: JSONObject.NULL)
            .put("id_format", o.idFormat ?: JSONObject.NULL)
            .put("id_example", o.idExample ?: JSONObject.NULL)
    }))

    /** Body: TelemetryBatch.payload, `{install, app_version, events:[…]}`. */
    private fun telemetry(r: StubRequest): StubReply {
        val body = runCatching { r.json() }.getOrNull()
        val events = body?.optJSONArray("events")
        if (body == null || events == null || body.optString("install").isBlank()) {
            fail(400, "Expected {install, app_version, events}", "bad_request")
        }
        telemetryList += body
        return ok(JSONObject().put("accepted", events.length()))
    }

    companion object {
        private const val API = "/api/v1"
        /** Reports of the same device closer than this are the same spot. */
        const val NEAR_M = 50.0
        val DEFAULT_METHODS = listOf("google", "email_link")
        private val REASONS = mapOf(400 to "bad_request", 401 to "invalid_token", 403 to "forbidden",
            404 to "not_found", 409 to "conflict", 429 to "too_many_requests", 503 to "unavailable")

        private fun normId(id: String) = id.replace(Regex("[^A-Za-z0-9]"), "").uppercase()

        private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
        }

        /** "<1h", "5h", "3d" — the client adds the wording around it. */
        private fun ago(ms: Long): String {
            val h = ms.coerceAtLeast(0) / 3_600_000
            return when {
                h < 1 -> "<1h"
                h < 48 -> "${h}h"
                else -> "${h / 24}d"
            }
        }

        private fun iso(ms: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(ms))
    }
}
