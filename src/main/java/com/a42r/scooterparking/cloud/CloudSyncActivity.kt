/*
 * Shows the cloud sync screen in a full-screen Surface with a light Material color scheme, and
 * hands the activity itself to that screen. openUrl lets callers launch a link without handling
 * failures, and the companion open starts this activity from a given Context.
 */
package com.a42r.scooterparking.cloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.Modifier

/** Hosts [CloudSyncScreen]. */
class CloudSyncActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme()) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Here this is the activity, because none of the enclosing composable lambdas
                    // has a receiver.
                    CloudSyncScreen(activity = this)
                }
            }
        }
    }

    fun openUrl(url: String) {
        // Any exception from parsing the URL or starting the viewer is discarded, so a link with
        // no app to handle it does nothing instead of throwing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    companion object {
        fun open(context: Context) =
            context.startActivity(Intent(context, CloudSyncActivity::class.java))
    }
}
