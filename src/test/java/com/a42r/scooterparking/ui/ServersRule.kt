package com.a42r.scooterparking.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import stubs.LocalServers

/** Starts the servers and WorkManager before MainActivity (and so App) starts. */
class ServersRule : ExternalResource() {
    /**
     * Runs as rule order 0 in the tests, ahead of the activity's launch.
     */
    override fun before() {
        LocalServers.start()
        LocalServers.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext<Context>())
    }
}
