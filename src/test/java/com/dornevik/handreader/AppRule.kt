/*
 * Sets up each test's app under Robolectric and, after the test, undoes the static state that
 * would otherwise reach the next test. before runs the androidx startup provider, makes media
 * playable and, from the second test on, restarts TimeManager's sync. launch records each screen
 * so after can destroy it. after then idles the main looper, clears TimeManager's listeners and
 * offsets, stops Koin, and nulls the database, repository and settings singletons by reflection.
 * await, awaitValue, files and awaitSeededFiles let tests poll for background work that posts back
 * to the main looper.
 */
package com.dornevik.handreader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.data.AppDatabase
import com.dornevik.handreader.data.DataRepository
import com.dornevik.handreader.data.FileWithPassingCount
import com.dornevik.handreader.timecorrection.SYNC_NONE
import com.dornevik.handreader.timecorrection.TimeManager
import com.dornevik.handreader.utils.SingletonHolder
import com.instacart.library.truetime.TrueTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The host's part for tests: the manifest's startup provider (WorkManager), then the app as
 * MainApplication joined it. The app's process-wide singletons are reset after each test, as a new
 * process would have them.
 */
class AppRule : ExternalResource() {
    /**
     * Getters rather than stored values: each read looks up the current application, Koin graph
     * and settings, so a test sees what they hold at that moment.
     */
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
    val repository: DataRepository get() = GlobalContext.get().get()
    val settings: AppSettings get() = AppSettings.getInstance(app)

    override fun before() {
        // Creating the provider under the packageName.androidx-startup authority runs the
        // initializers the manifest registers there, as process start would.
        Robolectric.buildContentProvider(InitializationProvider::class.java)
            .create("${app.packageName}.androidx-startup")
        // The media framework's part: the app's sounds (raw/beep) are playable media.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // TimeManager is an object the sandbox keeps: after its first start (its first touch), its
        // time sync starts again here with this test's app, as it starts in a new process.
        if (timeManagerStarted) {
            // TrueTime's static initialized field is set false by reflection before the restart,
            // so an earlier test's sync state is not carried in.
            static(TrueTime::class.java, "initialized").set(null, false)
            TimeManager.createLocationService()
        }
    }

    /**
     * Every controller launch builds is kept here so after can destroy it, in launch order.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /** Starts a screen as the host would; it is destroyed after the test (its bound services end). */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    /**
     * The order matters. Screens are destroyed and the looper idled first, so their teardown work
     * runs while TimeManager, Koin and the database still exist; only then are those reset.
     */
    override fun after() {
        screens.forEach { it.destroy() }
        // Runs the destroy callbacks and anything they posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        TimeManager.stopGpsCountdown()
        TimeManager.listeners.clear()
        TimeManager.timeDiffMSSNTP = SYNC_NONE
        // The GPS offset is reset through its declared static field by reflection, while the SNTP
        // offset above is assigned directly; both end as SYNC_NONE.
        static(TimeManager::class.java, "timeDiffMSGPS").set(null, SYNC_NONE)
        // Kept in the companion, which outlives this rule instance, so every later before restarts
        // TimeManager's sync.
        timeManagerStarted = true
        stopKoin()
        // The open database is closed before its static instance is cleared, so the next test
        // opens a new one instead of one bound to a finished app.
        static(AppDatabase::class.java, "instance").let { (it.get(null) as AppDatabase?)?.close(); it.set(null, null) }
        static(DataRepository::class.java, "instance").set(null, null)
        // instance and creator are instance fields of SingletonHolder, written here on the
        // AppSettings object, so other holders keep theirs.
        static(SingletonHolder::class.java, "instance").set(AppSettings, null)
        // creator becomes a lambda calling AppSettings' declared Context constructor made
        // accessible, so getInstance can build new settings for the next test's app.
        static(SingletonHolder::class.java, "creator").set(AppSettings, { context: Context ->
            AppSettings::class.java.getDeclaredConstructor(Context::class.java)
                .apply { isAccessible = true }.newInstance(context)
        })
        // Clearing the delegate lets the next test's startup provider install a new WorkManager
        // for its own app.
        WorkManagerImpl.setDelegate(null)
    }

    private companion object {
        /**
         * false until the first after in this process has run; before reads it to decide whether
         * TimeManager needs restarting.
         */
        var timeManagerStarted = false
    }

    /**
     * Returns the declared field made accessible. get and set with null address a static field,
     * and with an object that object's field.
     */
    private fun static(type: Class<*>, name: String) =
        type.getDeclaredField(name).apply { isAccessible = true }

    /** Runs the main looper until [condition] holds, for background work that posts back to it. */
    fun <T> await(timeoutMs: Long = 10_000, read: () -> T, condition: (T) -> Boolean): T {
        // The deadline is taken once, before polling starts.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass idles the main looper, then reads and tests. A condition true on the first
            // read returns without sleeping, so await(read) { true } is a single idle-and-read.
            shadowOf(Looper.getMainLooper()).idle()
            val value = read()
            if (condition(value)) return value
            // Fails with the last value read once timeoutMs has passed; otherwise it sleeps 20 ms
            // so background threads can progress.
            check(System.currentTimeMillis() < end) { "timed out, last value $value" }
            Thread.sleep(20)
        }
    }

    fun <T> awaitValue(data: LiveData<T>, condition: (T?) -> Boolean): T? {
        // An empty observer makes the LiveData active so it produces a value; the observer stays
        // registered after the call.
        data.observeForever { }
        return await(read = { data.value }, condition = condition)
    }

    /**
     * Runs the suspend query on the IO dispatcher and blocks the calling thread until it returns,
     * keeping database access off the main thread.
     */
    fun files(): List<FileWithPassingCount> =
        runBlocking(Dispatchers.IO) { repository.getFilesWithCount() }

    /** Opens the database, which seeds the active file through the app's worker. */
    fun awaitSeededFiles(): List<FileWithPassingCount> = await(read = ::files) { it.isNotEmpty() }
}
