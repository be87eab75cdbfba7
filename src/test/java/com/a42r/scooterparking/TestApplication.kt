package com.a42r.scooterparking

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.ParcelFileDescriptor
import com.a42r.scooterparking.cloud.CloudAuth
import com.a42r.scooterparking.cloud.CloudSync
import androidx.core.content.FileProvider
import com.a42r.scooterparking.data.AppDatabase
import com.a42r.scooterparking.domain.App
import com.a42r.scooterparking.domain.StaticMapRenderer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.nio.ByteBuffer
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The tests' application. Each test starts like a new process: the app's process-wide singletons
 * and caches are dropped, and since Robolectric has no AndroidKeyStore, a software one (keys kept in memory)
 * is registered before anything opens the app's encrypted preferences.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Providers are process-wide while onCreate runs for every test, so one is registered only
        // once.
        if (Security.getProvider(NAME) == null) Security.addProvider(SoftwareKeyStore())
        // Clearing the static "instance" fields makes the next App.init or AppDatabase.get build
        // new ones. The field names must match those classes.
        for (holder in listOf(App::class.java, AppDatabase::class.java)) {
            holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // CloudSync watches the reports of the database it started with, and CloudAuth keeps the
        // preferences it opened first: both start over, as in a new process.
        CloudSync::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        (CloudSync::class.java.getDeclaredField("queued").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The cast to a generic flow can't be checked at run time.
        @Suppress("UNCHECKED_CAST")
        (CloudSync::class.java.getDeclaredField("_status").apply { isAccessible = true }.get(null) as MutableStateFlow<String?>).value = null
        CloudAuth::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(null, null)
        // Process-wide caches that hold the previous test's files: the tile client's disk cache and
        // FileProvider's roots.
        StaticMapRenderer::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Robolectric's native graphics fill their JNI class cache on first use. Used here first, on
        // the main thread, a photo decoded on a worker thread never fills it there (which aborts or
        // hangs the test JVM now and then).
        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // Each call below takes a different native path: pixel copy, PNG encode, decode by path
        // and decode by descriptor.
        bmp.copyPixelsToBuffer(ByteBuffer.allocate(bmp.byteCount))
        // The file is written to the cache folder and deleted at the end.
        val file = File(cacheDir, "warm-up.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        BitmapFactory.decodeFile(file.path)
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { BitmapFactory.decodeFileDescriptor(it.fileDescriptor) }
        file.delete()
    }

    /**
     * Registered under the AndroidKeyStore name, so KeyStore and AES KeyGenerator lookups by that
     * provider name resolve here.
     */
    class SoftwareKeyStore : Provider(NAME, "1.0", "In-memory AndroidKeyStore for tests") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    /**
     * Holds secret keys only, in the companion map shared with AesGenerator. There are no
     * certificates, and store and load do nothing.
     */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No date is kept, so every entry reports the current time.
         */
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Any key that isn't a SecretKey fails the cast.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * Accepts KeyStore.load(null), which callers must make before first use.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Makes an AES key and stores it under the alias of the KeyGenParameterSpec, as Android does. */
    class AesGenerator : KeyGeneratorSpi() {
        /**
         * Stays "" until the spec-taking init. The size defaults to 256 bits.
         */
        private var alias = ""
        private var size = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // The spec's type isn't referenced, so its getters are called by name. A spec without
            // them throws NoSuchMethodException.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            // An unset key size (0 or less) falls back to 256.
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        /**
         * The JDK's SunJCE makes the key. It is stored under the alias, replacing any earlier key
         * of that alias.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey().also { keys[alias] = it }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * One static map for Store and AesGenerator. It is synchronized so access from more than
         * one thread can't corrupt it.
         */
        private val keys = Collections.synchronizedMap(HashMap<String, SecretKey>())
    }
}
