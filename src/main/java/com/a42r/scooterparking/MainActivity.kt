package com.a42r.scooterparking

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.a42r.scooterparking.domain.App

/** The app's start: sets up the services and shows the report screens. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.init(this)
    }
}
