package com.a42r.scooterparking.cloud

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the website's pages in the browser. */
object CloudLinks {
    /** Opens [url] with ACTION_VIEW; [onError] gets the line to show when nothing can open it. */
    fun openInBrowser(context: Context?, url: String, onError: (String) -> Unit) {
        try {
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) ?: onError("Couldn't open $url")
        } catch (e: ActivityNotFoundException) {
            onError("No browser found to open $url")
        }
    }
}
