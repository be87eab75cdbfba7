// Entry point of the in-process replacements for the servers the app calls (its own backend,
// OpenRouter, the Gmail API send endpoint and the OpenStreetMap tiles). Not a stand-in itself:
// start() serves them all on 127.0.0.1; used only by the tests and the start (README).
package stubs

object LocalServers {
    /** The app's own backend (CloudApi baseUrl, SiteApi / WebsiteLodger baseUrl). */
    const val BACKEND_URL = "http://127.0.0.1:18080"
    /** OpenRouterAccount baseUrl; the analyzer's endpoint is `$OPENROUTER_URL/chat/completions`. */
    const val OPENROUTER_URL = "http://127.0.0.1:18081/api/v1"
    const val GMAIL_SEND_URL = "http://127.0.0.1:18082/upload/gmail/v1/users/me/messages/send?uploadType=media"
    const val TILE_URL = "http://127.0.0.1:18083/{z}/{x}/{y}.png"

    val backend = BackendServer()
    val openRouter = OpenRouterServer()
    val gmail = GmailServer()
    val tiles = TileServer()

    private val all: List<StubServer> = listOf(backend, openRouter, gmail, tiles)

    /** Serves all four; the ports are bound once per JVM, so every test may call this. */
    @Synchronized
    fun start() = all.forEach { it.start() }

    /** Drops what the servers kept and restores their seeds. */
    fun reset() = all.forEach { it.reset() }
}
