package com.apps.sancorp.ghananewsdigest

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import java.time.Duration

/**
 * The host's part for every test: the manifest's providers started as on a device, and the backend
 * stand-in serving the hosts the app names.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the manifest's content providers (Firebase's and Picasso's init), as Android does at start. */
    @Before
    fun startProviders() {
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** Lets the main looper and the clock run until [done] holds, while the app's threads and the network work. */
    fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // Checked before each idle, so a done() that never holds fails after the given seconds
            // instead of hanging.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Moves the main looper's clock 100 ms so posted delays come due; the sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = StandIn.start()

        @AfterClass
        @JvmStatic
        fun stopBackend() = StandIn.stop()
    }
}
