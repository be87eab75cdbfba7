package com.a42r.scooterparking

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.a42r.scooterparking.domain.AiDrafts
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.ui.ReportApp
import com.a42r.scooterparking.ui.ReportViewModel
import com.a42r.scooterparking.ui.refreshAccountState
import com.a42r.scooterparking.ui.theme.PgTheme
import kotlinx.coroutines.launch

/** The app's start: sets up the services, shows the report screens and asks for the location. */
class MainActivity : ComponentActivity() {
    private val vm: ReportViewModel by viewModels()

    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) vm.refreshFix()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.init(this)
        // The operators' ID hints from the website, once at the start; a failure keeps the cached ones.
        if (savedInstanceState == null) lifecycleScope.launch { App.get().syncIdHints() }
        setContent { PgTheme { ReportApp(vm) } }
        if (savedInstanceState == null) openDraftFrom(intent)
        if (!vm.requestFineLocation()) {
            askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    /** Back from the website's sync screen, which may have changed the sign-in or the recording. */
    override fun onResume() {
        super.onResume()
        vm.refreshAccountState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openDraftFrom(intent)
    }

    /** A "draft ready" notification names the draft to open. */
    private fun openDraftFrom(intent: Intent?) {
        val id = intent?.getLongExtra(AiDrafts.EXTRA_OPEN_DRAFT, -1L) ?: -1L
        if (id > 0) vm.openDraft(id)
    }
}
