// Replacement for the Gmail API's send endpoint (gmail.googleapis.com users.messages.send, used by
// domain/GmailSender), which can't be reached here. Serves
// POST /upload/gmail/v1/users/me/messages/send?uploadType=media on 127.0.0.1:18082, decodes each raw
// RFC 822 message with Jakarta Mail (Angus) and keeps it. Used only by the tests and the start (README).
package stubs

import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.ContentType
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject

class GmailServer : StubServer(18082) {

    /** One attachment or inline image part. */
    class Attachment(val name: String?, val contentType: String, val bytes: ByteArray, val inline: Boolean, val contentId: String?)

    /** One message as sent. [from] is the From header, else the account Gmail sends as; [raw] is the body as posted. */
    class Mail(
        val id: String,
        val threadId: String,
        val token: String,
        val from: String,
        val to: String,
        val subject: String,
        val text: String?,
        val html: String?,
        val messageId: String?,
        val readReceiptTo: String?,
        val attachments: List<Attachment>,
        val raw: ByteArray,
    )

    /** The address of the account the token belongs to; Gmail puts it in From. */
    var accountEmail = "reporter@example.com"

    private val mailList = mutableListOf<Mail>()
    private var serial = 0L

    val messages: List<Mail> get() = synchronized(this) { mailList.toList() }

    override fun reset() = synchronized(this) {
        super.reset()
        accountEmail = "reporter@example.com"
        mailList.clear()
    }

    override fun errorBody(status: Int, message: String): String =
        JSONObject().put("error", JSONObject().put("code", status).put("message", message)
            .put("errors", JSONArray().put(JSONObject().put("message", message)))).toString()

    override fun handle(r: StubRequest): StubReply {
        if (r.method != "POST" || r.path != SEND) error(404, "Not Found")
        // Any bearer token is accepted here, while Gmail only accepts a valid OAuth token allowed
        // to send mail.
        val token = r.bearer ?: error(401, "Request is missing required authentication credential.")
        // Only media uploads are accepted here, while Gmail's upload endpoint also takes multipart
        // and resumable uploads.
        if (r.query["uploadType"] != "media") error(400, "uploadType=media expected")
        val msg = MimeMessage(Session.getInstance(Properties()), r.body.inputStream())
        val to = msg.getHeader("To", ",")?.trim().orEmpty()
        if (to.isEmpty()) error(400, "Invalid To header")
        val parts = Parts().also { it.walk(msg) }
        val id = "%016x".format(0x18c0000000000000L + ++serial)
        mailList += Mail(
            id = id,
            threadId = id,
            token = token,
            from = msg.getHeader("From", ",") ?: accountEmail,
            to = to,
            subject = msg.subject.orEmpty(),
            text = parts.text,
            html = parts.html,
            messageId = msg.getHeader("Message-ID", null),
            readReceiptTo = msg.getHeader("Disposition-Notification-To", null),
            attachments = parts.attachments,
            raw = r.body,
        )
        return StubReply.json(JSONObject().put("id", id).put("threadId", id).put("labelIds", JSONArray().put("SENT")))
    }

    /** Collects the first text/plain and text/html bodies and every file part. */
    private class Parts {
        var text: String? = null
        var html: String? = null
        val attachments = mutableListOf<Attachment>()

        fun walk(p: Part) {
            val type = ContentType(p.contentType)
            val bytes = p.inputStream.use { it.readBytes() }
            when {
                type.match("multipart/*") -> {
                    val mp = MimeMultipart(ByteArrayDataSource(bytes, p.contentType))
                    for (i in 0 until mp.count) walk(mp.getBodyPart(i))
                }
                p.fileName == null && type.match("text/plain") && text == null -> text = decode(bytes, type)
                p.fileName == null && type.match("text/html") && html == null -> html = decode(bytes, type)
                else -> attachments += Attachment(
                    name = p.fileName,
                    contentType = type.baseType.lowercase(),
                    bytes = bytes,
                    inline = Part.INLINE.equals(p.disposition, ignoreCase = true),
                    contentId = p.getHeader("Content-ID")?.firstOrNull()?.trim()?.removeSurrounding("<", ">"),
                )
            }
        }

        /** Decoded with the part's charset; CRLF line ends become \n. */
        private fun decode(bytes: ByteArray, type: ContentType) =
            String(bytes, charset(type.getParameter("charset") ?: "UTF-8")).replace("\r\n", "\n")
    }

    companion object {
        const val SEND = "/upload/gmail/v1/users/me/messages/send"
    }
}
