/*
 * Base class for the Robolectric tests, run on a 960x540 landscape TV screen. Before each test it
 * drops the cached database and saves a SiteConfig aimed at a fresh StubSite, and after each test
 * it stops that server. Its helpers let subclasses pump the main looper until a condition holds
 * and run suspend DAO calls blocking. They also start activities from their real intents, so the
 * manifest's launcher wiring is checked too.
 */
package com.solletor.tv

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.solletor.tv.data.AppDatabase
import com.solletor.tv.data.ConfigRepository
import com.solletor.tv.data.SiteConfig
import com.solletor.tv.stubs.StubSite
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Each test gets a fresh database and a stub site that the saved settings point at. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class AppTest {
    protected lateinit var site: StubSite
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so it is looked up again each time after the static
     * instance is cleared.
     */
    protected val db: AppDatabase get() = AppDatabase.getInstance(app)

    @Before
    fun pointAppAtStubSite() {
        // AppDatabase keeps its instance in a static field, which outlives each test's app
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as AppDatabase?)?.close()
            // Closing alone would leave the closed instance in the field, so it is also set to
            // null.
            it.set(null, null)
        }
        site = StubSite()
        ConfigRepository(app).saveConfig(SiteConfig(baseUrl = site.url, searchPath = "search.php", titleSelector = "h3"))
    }

    @After
    fun stopSite() = site.close()

    /** Runs the main looper until [done] holds; background work (site, Room) runs meanwhile. */
    protected fun waitUntil(done: () -> Boolean) {
        // Ten seconds of wall time, not looper time; each pass idles the looper, checks, then
        // sleeps 10 ms so background threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    protected fun <T> db(block: suspend AppDatabase.() -> T): T = runBlocking { db.block() }

    /** Starts MainActivity as the launcher does. */
    protected fun launchMain(): MainActivity {
        // Uses the leanback launch intent, so this fails if the app has none or if it does not
        // name MainActivity.
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
        check(intent.component?.className == MainActivity::class.java.name) { "launcher is ${intent.component}" }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Starts the activity that [from] asked for last, as Android would. */
    protected fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        val intent: Intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup()
    }
}
