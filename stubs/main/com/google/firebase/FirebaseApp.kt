// Stand-in for Firebase (not served here): the FirebaseApp registry, with only the members the
// app calls. Apps live in memory for the process; nothing is read from google-services.json.
package com.google.firebase

import android.content.Context

class FirebaseOptions(val projectId: String)

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        /** Returns the default app, creating it on first use. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(apps) {
            // Firebase loads resource options, null when absent; this stub always uses "local".
            apps[DEFAULT_APP_NAME] ?: initializeApp(context, FirebaseOptions("local"), DEFAULT_APP_NAME)
        }

        /** Like Firebase, a second app under a name already taken throws. */
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            FirebaseApp(name, options).also { apps[name] = it }
        }
    }
}

open class FirebaseException(message: String) : Exception(message)

class FirebaseNetworkException(message: String) : FirebaseException(message)
