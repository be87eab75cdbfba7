package com.a42r.scooterparking.domain

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

/** Hands a finished report to the phone's mail app, with the photos attached through the FileProvider. */
class MailSender(private val context: Context) {

    /**
     * Starts a chooser with the text and [files]. False when no app can take it, so the caller
     * can mark the report as not sent.
     */
    fun handOffToMailApp(recipient: String, subject: String, body: String, files: List<File>): Boolean {
        val store = PhotoStore(context)
        val uris = ArrayList<Uri>(files.map { store.contentUri(it) })
        val send = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
            type = if (uris.isEmpty()) "message/rfc822" else "image/*"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            when (uris.size) {
                0 -> Unit
                1 -> putExtra(Intent.EXTRA_STREAM, uris[0])
                else -> putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Send report with…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(chooser)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
