// Stand-in for OpenRouter (openrouter.ai, the AI model service behind domain/OpenRouterAnalyzer and
// domain/OpenRouterAccount), which can't be reached here. Serves /api/v1/chat/completions, /key,
// /credits and /models on 127.0.0.1:18081. Chat replies are built from the request (the prompt kind
// and the number of photos) and from what the test seeds (brand, vehicle ID, problems, …).
// Used only by the tests and the start (README).
package stubs

import org.json.JSONArray
import org.json.JSONObject

class OpenRouterServer : StubServer(18081) {

    /** What the analyzer's prompt asks for. */
    enum class Kind { ANALYSIS, LOCATE_ID, READ_ID, OTHER }

    /** One chat-completions request as it arrived. */
    class ChatCall(val key: String, val model: String, val kind: Kind, val images: Int, val prompt: String, val body: JSONObject)

    /** A key's account: `/key` reports [limit]/[usage], `/credits` [totalCredits]/[totalUsage]. */
    class Balance(
        var totalCredits: Double = 10.0,
        var totalUsage: Double = 0.0,
        var limit: Double? = null,
        var usage: Double = 0.0,
        var freeTier: Boolean = false,
    )

    /** One entry of GET /models; prices are USD per token, as strings, like OpenRouter's. */
    data class Model(
        val id: String,
        val name: String,
        val prompt: String,
        val completion: String,
        val contextLength: Int,
        val inputModalities: List<String> = listOf("text", "image"),
        val description: String = "",
    )

    /** Another badly parked vehicle in the photos, after the first. */
    data class Vehicle(val brand: String?, val deviceId: String?)

    // ---- seeds (reset() restores them) ----------------------------------------------------------------

    /** Operator the analysis reports for the (first) vehicle; null = not identifiable. */
    var brand: String? = "Lime"
    /** Vehicle ID the analysis reports; null = not legible. Lime's hint format is ^B\d{4}$. */
    var deviceId: String? = "B3567"
    /** What the ID read reports; null = the same as [deviceId]. */
    var readId: String? = null
    /** ViolationType names the analysis reports. */
    var problems: List<String> = listOf("BLOCKING_PATH")
    var urgent = false
    /** More vehicles listed in `devices` after the first. */
    var otherVehicles: List<Vehicle> = emptyList()
    /** Privacy findings to report: photo number (from 1) → types ("face", "license_plate", "other_pii"). */
    var privacy: Map<Int, List<String>> = emptyMap()
    /** The model named in replies; null = the one asked for. */
    var servedModel: String? = null
    var models: List<Model> = DEFAULT_MODELS

    // ---- kept state -----------------------------------------------------------------------------------

    private val chatList = mutableListOf<ChatCall>()
    private val balanceMap = HashMap<String, Balance>()
    private var serial = 0

    val chats: List<ChatCall> get() = synchronized(this) { chatList.toList() }

    /** The balance of [key] (a default one until a test sets it). */
    fun balance(key: String): Balance = synchronized(this) { balanceMap.getOrPut(key) { Balance() } }

    fun setBalance(key: String, credits: Double, usage: Double = 0.0, limit: Double? = null, freeTier: Boolean = false) =
        synchronized(this) { balanceMap[key] = Balance(credits, usage, limit, usage, freeTier) }

    /** The next chat completion fails with [status] and OpenRouter's error JSON. */
    fun forceChat(status: Int, message: String = "Forced HTTP $status", headers: Map<String, String> = emptyMap()) =
        forceNext(CHAT, status, errorBody(status, message), headers)

    override fun reset() = synchronized(this) {
        super.reset()
        brand = "Lime"; deviceId = "B3567"; readId = null; problems = listOf("BLOCKING_PATH"); urgent = false
        otherVehicles = emptyList(); privacy = emptyMap(); servedModel = null; models = DEFAULT_MODELS
        chatList.clear(); balanceMap.clear()
    }

    override fun errorBody(status: Int, message: String): String =
        JSONObject().put("error", JSONObject().put("code", status).put("message", message)).toString()

    override fun handle(r: StubRequest): StubReply = when {
        r.method == "GET" && r.path == "/api/v1/models" -> StubReply.json(modelsJson())
        r.method == "POST" && r.path == CHAT -> chat(key(r), r.json())
        r.method == "GET" && r.path == "/api/v1/key" -> StubReply.json(keyJson(key(r)))
        r.method == "GET" && r.path == "/api/v1/credits" -> balance(key(r)).let {
            StubReply.json(JSONObject().put("data", JSONObject().put("total_credits", it.totalCredits).put("total_usage", it.totalUsage)))
        }
        else -> error(404, "Not Found")
    }

    private fun key(r: StubRequest): String =
        r.bearer?.takeIf { it.startsWith("sk-or-") } ?: error(401, "No auth credentials found")

    private fun keyJson(key: String): JSONObject {
        val b = balance(key)
        return JSONObject().put("data", JSONObject()
            .put("label", key.take(12) + "…" + key.takeLast(3))
            .put("limit", b.limit ?: JSONObject.NULL)
            .put("usage", b.usage)
            .put("limit_remaining", b.limit?.minus(b.usage) ?: JSONObject.NULL)
            .put("is_free_tier", b.freeTier)
            .put("rate_limit", JSONObject().put("requests", 20).put("interval", "10s")))
    }

    private fun modelsJson() = JSONObject().put("data", JSONArray(models.map { m ->
        JSONObject().put("id", m.id).put("name", m.name).put("description", m.description)
            .put("context_length", m.contextLength)
            .put("pricing", JSONObject().put("prompt", m.prompt).put("completion", m.completion))
            .put("architecture", JSONObject()
                .put("input_modalities", JSONArray(m.inputModalities))
                .put("output_modalities", JSONArray(listOf("text"))))
    }))

    // ---- chat completions ------------------------------------------------------------------------------

    private fun chat(key: String, body: JSONObject): StubReply {
        // Any model id is accepted here, even one not in [models], while OpenRouter rejects
        // unknown ids.
        val model = body.optString("model")
        val messages = body.optJSONArray("messages")
        // `stream` and `response_format` are ignored, so the reply is always one JSON completion,
        // while OpenRouter streams events when asked to.
        if (model.isBlank() || messages == null || messages.length() == 0) error(400, "model and messages are required")
        val text = StringBuilder()
        var images = 0
        for (i in 0 until messages.length()) {
            when (val content = messages.optJSONObject(i)?.opt("content")) {
                is String -> text.append(content)
                is JSONArray -> for (j in 0 until content.length()) {
                    val part = content.optJSONObject(j) ?: continue
                    when (part.optString("type")) {
                        "text" -> text.append(part.optString("text"))
                        "image_url" -> images++
                    }
                }
            }
        }
        val prompt = text.toString()
        val kind = when {
            "You read the vehicle ID number" in prompt -> Kind.READ_ID
            "You find where the vehicle ID number" in prompt -> Kind.LOCATE_ID
            "\"violations\"" in prompt && "\"photos\"" in prompt -> Kind.ANALYSIS
            else -> Kind.OTHER
        }
        // Chat calls never add to a key's usage or credits here, while OpenRouter charges each
        // completion to its key.
        chatList += ChatCall(key, model, kind, images, prompt, body)
        val content = when (kind) {
            Kind.ANALYSIS -> analysis(images)
            Kind.LOCATE_ID -> locate(images)
            Kind.READ_ID -> read()
            Kind.OTHER -> JSONObject()
        }.toString()
        // The token counts are estimates: one token per four characters of prompt, plus 258 per
        // image. OpenRouter reports the provider's own counts.
        val promptTokens = prompt.length / 4 + images * 258
        val completionTokens = content.length / 4
        return StubReply.json(JSONObject()
            .put("id", "gen-stub-${++serial}")
            .put("object", "chat.completion")
            .put("created", System.currentTimeMillis() / 1000)
            .put("model", servedModel ?: model)
            .put("provider", "Stand-in")
            .put("choices", JSONArray().put(JSONObject()
                .put("index", 0)
                .put("finish_reason", "stop")
                .put("message", JSONObject().put("role", "assistant").put("content", content))))
            .put("usage", JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", completionTokens)
                .put("total_tokens", promptTokens + completionTokens)))
    }

    /** What each photo shows: W, D, I for three photos; fewer end on the ID close-up, more add device views. */
    private fun views(n: Int): List<String> = when (n) {
        0 -> emptyList()
        1 -> listOf(ID)
        2 -> listOf(WIDE, ID)
        else -> listOf(WIDE, DEVICE, ID) + List(n - 3) { DEVICE }
    }

    /** The main analysis, in the strict JSON its prompt asks for, for [n] photos. */
    private fun analysis(n: Int): JSONObject {
        val views = views(n)
        val idPhoto = views.indexOf(ID) + 1
        val devicePhoto = (views.indexOf(DEVICE).takeIf { it >= 0 } ?: 0) + 1
        val brand = brand.takeIf { n > 0 }
        val id = deviceId.takeIf { n > 0 }
        val covered = views.distinct()
        val missing = listOf(WIDE, DEVICE, ID) - covered.toSet()
        val firstOfView = views.indices.filter { i -> views.indexOf(views[i]) == i }.map { it + 1 }
        val photos = JSONArray((1..n).map { i ->
            val view = views[i - 1]
            JSONObject()
                .put("index", i)
                .put("view", view)
                .put("usable", true)
                .put("issue", "")
                .put("useful_for", JSONArray(USEFUL_FOR.getValue(view)))
                .put("quality", 0.8)
                .put("recommended", i in firstOfView)
                .put("privacy", JSONArray(privacy[i].orEmpty().map { type ->
                    JSONObject().put("type", type).put("box_2d", JSONArray(listOf(120, 600, 260, 720))).put("confidence", 0.9)
                }))
                .put("id_box_2d", if (i == idPhoto && id != null) JSONArray(ID_BOX) else JSONObject.NULL)
        })
        val vehicles = if (n == 0) emptyList() else listOf(Vehicle(brand, id)) + otherVehicles
        val devices = JSONArray(vehicles.mapIndexed { k, v ->
            JSONObject()
                .put("brand", v.brand ?: JSONObject.NULL)
                .put("brandConfidence", if (v.brand != null) 0.95 else 0.0)
                .put("kind", "SCOOTER")
                .put("deviceId", v.deviceId ?: JSONObject.NULL)
                .put("deviceIdConfidence", if (v.deviceId != null) 0.9 else 0.0)
                .put("photo", devicePhoto)
                .put("box_2d", JSONArray(listOf(200, 50 + 300 * (k % 3), 900, 300 + 300 * (k % 3))))
                .put("parkedBadly", true)
                .put("description", listOfNotNull(v.brand, "scooter", "no. ${k + 1}").joinToString(" "))
        })
        return JSONObject()
            .put("brand", brand ?: JSONObject.NULL)
            .put("brandConfidence", if (brand != null) 0.95 else 0.0)
            .put("deviceId", id ?: JSONObject.NULL)
            .put("deviceIdConfidence", if (id != null) 0.9 else 0.0)
            .put("violations", JSONArray(problems.takeIf { n > 0 }.orEmpty().map {
                JSONObject().put("type", it).put("confidence", 0.9).put("note", "seen in photo 1")
            }))
            .put("urgent", urgent && n > 0)
            .put("urgentConfidence", if (urgent && n > 0) 0.8 else 0.1)
            .put("urgentReason", if (urgent && n > 0) "Lying across the footpath." else "")
            .put("missingViews", JSONArray(missing))
            .put("retakeAdvice", if (n > 0 && id == null) "Photograph the number on the stem from closer" else "")
            .put("notes", "Stand-in analysis of $n photo(s).")
            .put("devices", devices)
            .put("moreDevices", 0)
            .put("photos", photos)
            .put("recommended_photos", JSONArray(firstOfView))
            .put("covered", JSONArray(covered))
            .put("missing", JSONArray(missing))
            .put("operatorVisible", brand != null)
            .put("deviceIdReadable", id != null)
            .put("nextShot", NEXT_SHOT[missing.firstOrNull()] ?: (if (n > 0 && id == null) "Move closer to the vehicle ID and photograph it straight on" else ""))
            .put("ready", missing.isEmpty() && brand != null && id != null)
    }

    /** ID locate pass: a box per sent image while an ID is there to find. */
    private fun locate(n: Int): JSONObject = JSONObject().put("photos", JSONArray((1..n).map { i ->
        JSONObject().put("index", i).put("box_2d", if ((readId ?: deviceId) != null) JSONArray(ID_BOX) else JSONObject.NULL)
    }))

    /** ID read pass over the rotated crops. */
    private fun read(): JSONObject {
        val id = readId ?: deviceId
        return JSONObject()
            .put("vehicle_id", id ?: JSONObject.NULL)
            .put("photo", 1)
            .put("confidence", if (id != null) 0.92 else 0.0)
            .put("rotation_seen", 0)
    }

    companion object {
        const val CHAT = "/api/v1/chat/completions"
        private const val WIDE = "WIDE_CONTEXT"
        private const val DEVICE = "DEVICE_LOCATION"
        private const val ID = "ID_CLOSEUP"
        private val ID_BOX = listOf(400, 350, 480, 650)
        private val USEFUL_FOR = mapOf(
            WIDE to listOf("wide context", "obstruction"),
            DEVICE to listOf("obstruction"),
            ID to listOf("device id", "operator logo"),
        )
        private val NEXT_SHOT = mapOf(
            WIDE to "Step back and take a wide shot showing the path",
            DEVICE to "Photograph the whole vehicle where it is parked",
            ID to "Take a close-up of the operator logo and the vehicle ID",
        )
        val DEFAULT_MODELS = listOf(
            Model("google/gemini-2.5-flash", "Google: Gemini 2.5 Flash", "0.0000003", "0.0000025", 1_048_576),
            Model("google/gemini-2.5-flash-lite", "Google: Gemini 2.5 Flash Lite", "0.0000001", "0.0000004", 1_048_576),
            Model("openai/gpt-4o-mini", "OpenAI: GPT-4o-mini", "0.00000015", "0.0000006", 128_000),
            Model("google/gemma-3-27b-it:free", "Google: Gemma 3 27B (free)", "0", "0", 96_000),
        )
    }
}
