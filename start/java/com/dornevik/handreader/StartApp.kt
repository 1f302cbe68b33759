/*
 * Drives the app as a scripted session. start sets up the host, launches the launcher activity,
 * lets the main looper run and prints the screen, then repeats act, runLooper and show for each
 * action. activities is the back stack, with its last entry as the top screen: launch pushes onto
 * it, finish pops it, and runLooper calls both whenever the app asks. services keeps one
 * controller per component, so repeated starts reach one instance. startId numbers the start
 * commands, and toasts remembers how many toasts were already printed.
 */
package com.dornevik.handreader

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerImpl
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.services.TriggerButtonService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/**
 * The start: runs the app as Android would, with Robolectric as the host. The host's part only:
 * the manifest's application (Robolectric makes it) and content providers, then the launcher
 * activity and every activity the app starts, the main looper running in real time, playable
 * media and mounted storage; the services the app binds are made by Robolectric
 * (robolectric.bindRealServices and the host names of build/hosts are set in surefire's argLine),
 * those it starts by the start. After the start and after each action it prints each visible
 * view's id and text, the toast shown since and the app's notifications, and saves the screen as a
 * PNG when Robolectric's native graphics is on (-Drobolectric.graphicsMode=NATIVE; Robolectric
 * ships it for Linux x86_64, macOS and Windows, not for Arm Linux).
 *
 * System properties: start.seconds (how long the looper runs after the start and after each
 * action, default 5), start.actions (comma-separated: tap:ID-NAME-OR-TEXT taps a view or list
 * entry, also by content description such as the action bar's "More options", topmost window
 * first; row:N taps the Nth row of the top screen's first list; key:CODE:down|up presses or
 * releases a key, which a running accessibility service gets first; back leaves the top screen;
 * fix:ACCURACY_M:BEHIND_MS hands the LocationManager a GPS fix), start.grant=location,accessibility
 * (the location permission granted, accessibility turned on), start.dir (where the PNGs and picked
 * documents go, default target/start). The host is a handheld of a model the reader supports.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fractions work: 0.5 gives 500 ms in runLooper.
     */
    private val seconds = System.getProperty("start.seconds", "5").toDouble()
    /**
     * Split on commas with blanks dropped, so an empty property gives no actions and a tap target
     * cannot contain a comma.
     */
    private val actions = System.getProperty("start.actions", "").split(',').filter { it.isNotBlank() }
    private val dir = File(System.getProperty("start.dir", "target/start"))
    /**
     * The last controller is the top screen. Every action and print reads it, so the stack must
     * hold at least one entry after the launch.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * One controller per component, so a second start of a service reuses its instance.
     */
    private val services = mutableMapOf<ComponentName, ServiceController<Service>>()
    /**
     * Counts start commands across all services, and the first one gets 1.
     */
    private var startId = 0
    /**
     * The number of toasts already printed, so show prints each toast only once.
     */
    private var toasts = 0

    @Test
    fun start() {
        val packageManager = app.packageManager
        // Providers are made before the launch so that the first activity can query them.
        // providers is null when the manifest declares none.
        packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // Gives every media source an empty MediaInfo, so the app's players prepare instead of
        // failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The handheld: a model the reader library supports.
        ShadowBuild.setModel("HR711")
        // With no property, the list holds only an empty string, which grants nothing.
        val grants = System.getProperty("start.grant", "").split(',')
        // start.grant=location: the user has allowed the app's location permission.
        if ("location" in grants)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // start.grant=accessibility: the user has turned on accessibility for the app's service.
        if ("accessibility" in grants) {
            Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            // The service is named by its flattened component, the form this setting uses to list
            // enabled services.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ComponentName(app, TriggerButtonService::class.java).flattenToString())
        }

        // Fails with a NullPointerException if the app has no launcher activity.
        launch(packageManager.getLaunchIntentForPackage(app.packageName)!!)
        runLooper()
        show("start")
        actions.forEachIndexed { index, action ->
            act(action.trim())
            runLooper()
            // Runs of other characters become one underscore, so a first action of tap:More
            // options prints under the name 1-tap_More_options.
            show("${index + 1}-${action.trim().replace(Regex("[^A-Za-z0-9]+"), "_")}")
        }
    }

    /**
     * Android's part of startActivity: the previous activity pauses, the new one comes up. An
     * activity of the system's (a permission request, the settings) is left unanswered, except the
     * document picker: the user takes the suggested name, and the file is made in start.dir.
     */
    private fun launch(intent: Intent) {
        // The picker is answered at once with RESULT_OK and the file's URI, delivered to the top
        // activity. EXTRA_TITLE must be set, and createNewFile keeps an existing file as it is.
        if (intent.action == Intent.ACTION_CREATE_DOCUMENT) {
            val file = File(dir, intent.getStringExtra(Intent.EXTRA_TITLE)!!).absoluteFile
            dir.mkdirs()
            file.createNewFile()
            println("start: document picker: ${file.path}")
            shadowOf(activities.last().get()).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            return
        }
        // An intent that no known activity resolves is only logged, and the top screen stays.
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null) {
            println("start: left to the system: ${intent.action}")
            return
        }
        println("start: ${info.name}")
        // The previous activity pauses before the new one comes up and stops after it, the order
        // Android keeps.
        activities.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent)
        // setup creates, starts and resumes the activity and makes it visible, so its window joins
        // the views that windows reads.
        controller.setup()
        activities.lastOrNull()?.stop()
        activities += controller
    }

    /**
     * The main looper in step with the wall clock; activities and services the app starts are
     * launched, a finished activity leaves.
     */
    private fun runLooper() {
        // By default this is 5 s, or about 250 passes of 20 ms.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // The looper's clock moves 20 ms per pass along with the real sleep, so posted delays
            // come due at about wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Each pass takes at most one new activity and one new service, so a burst of starts
            // spreads over several passes.
            shadowOf(app).nextStartedActivity?.let { launch(it) }
            shadowOf(app).nextStartedService?.let { startService(it) }
            // The bottom activity is never removed, even when it finishes, so the stack never
            // empties.
            if (activities.size > 1 && activities.last().get().isFinishing) finish()
        }
    }

    /** Android's part of finish: the finished activity pauses, the one below comes back. */
    private fun finish() {
        val finished = activities.removeAt(activities.lastIndex)
        println("start: ${finished.get().javaClass.name} finished")
        finished.pause()
        // The activity below restarts and resumes before the finished one is stopped and
        // destroyed, as on Android.
        activities.last().restart().resume()
        finished.stop().destroy()
    }

    /**
     * Android's part of startService: one instance per component, made at its first start, and a
     * start command for each start. A component Robolectric has bound already has its instance
     * (Robolectric lists a bind among the started services too), so it is left to that instance.
     */
    private fun startService(intent: Intent) {
        // An intent that no service resolves is dropped silently.
        val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return
        val component = ComponentName(info.packageName, info.name)
        // A bound service already has its instance, and starting it here would make a second one.
        if (component in boundComponents()) return
        val controller = services.getOrPut(component) {
            println("start: ${info.name}")
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(info.name) as Class<Service>, intent).create()
        }
        // withIntent hands this start's intent to the instance, which is created only on the first
        // start.
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** The components of the services Robolectric has bound (robolectric.bindRealServices). */
    private fun boundComponents(): Set<*> {
        // Reads Robolectric's private realBoundServices and its records map by reflection. If
        // either field is renamed, this throws NoSuchFieldException.
        val shadow = Shadow.extract<ShadowInstrumentation>(ShadowInstrumentation.getInstrumentation())
        val bound = ShadowInstrumentation::class.java.getDeclaredField("realBoundServices")
            .apply { isAccessible = true }.get(shadow)
        val records = bound.javaClass.getDeclaredField("records").apply { isAccessible = true }.get(bound) as Map<*, *>
        return records.keys
    }

    /** The windows on the screen: the top activity's and those opened above it. */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl)
            .views.let { it.drop(it.indexOf(activities.last().get().window.decorView)) }.filter { it.isShown }

    private fun act(action: String) {
        println("action: $action")
        // Splits once, so key:60:down gives kind key and arg 60:down, and back gives an empty arg.
        val (kind, arg) = action.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (kind) {
            "tap" -> tap(windows().reversed().firstNotNullOfOrNull { find(it, arg) }
                ?: error("no view '$arg' on the screen"))
            "row" -> {
                // getChildAt counts the rows laid out on screen, so N picks among the visible
                // rows, not adapter position N.
                val list = views(windows().last()).filterIsInstance<RecyclerView>().first()
                list.getChildAt(arg.toInt())!!.performClick()
            }
            // key:CODE:down or key:CODE:up, e.g. key:60:down holds the trigger key. A running
            // accessibility service gets it first through its onKeyEvent, as the system's key
            // filtering does; a key no service takes goes on to the top screen.
            "key" -> arg.split(':').let { (code, way) ->
                val keyAction = if (way == "down") KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP
                // Only the action and code are set; the event's times are 0.
                val event = KeyEvent(keyAction, code.toInt())
                // onKeyEvent is protected, so it is reached by reflection.
                val onKeyEvent = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
                    .apply { isAccessible = true }
                // any stops at the first service that takes the key, so later services never see
                // it.
                val taken = services.values.map { it.get() }.filterIsInstance<AccessibilityService>()
                    .any { onKeyEvent.invoke(it, event) as Boolean }
                if (!taken) activities.last().get().dispatchKeyEvent(event)
            }
            "back" -> activities.last().get().onBackPressed()
            // fix:ACCURACY_M:BEHIND_MS, a GPS fix the device's receiver reports.
            "fix" -> arg.split(':').let { (accuracy, behind) ->
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                    Location(LocationManager.GPS_PROVIDER).apply {
                        this.accuracy = accuracy.toFloat()
                        // The fix is dated BEHIND_MS before now, so fix:5:2000 is a 5 m fix two
                        // seconds old.
                        time = System.currentTimeMillis() - behind.toLong()
                    })
            }
            else -> error("unknown action $action")
        }
    }

    /**
     * Returns the first view, in depth-first order, whose id name, text or content description
     * equals the name.
     */
    private fun find(root: View, name: String): View? = views(root).firstOrNull {
        idName(it) == name || (it as? TextView)?.text?.toString() == name || it.contentDescription?.toString() == name
    }

    /** A tap lands on the list entry or the clickable view that holds the view found. */
    private fun tap(view: View) {
        // Climbs up from the found view. A view inside a list clicks its entry; otherwise the
        // nearest clickable ancestor is clicked.
        var v = view
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
                return
            }
            // A parent that is not a View is the window's root, so the climb ends there and the
            // topmost view gets the click.
            if (v.isClickable || parent !is View) {
                v.performClick()
                return
            }
            v = parent
        }
    }

    /**
     * Depth-first, parent before children. A child that is not VISIBLE is skipped with its whole
     * subtree, but root is always included.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group ->
            (0 until group.childCount).map { group.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
                .flatMap { views(it) }
        } ?: emptyList())

    /**
     * An id of 0 or below means no id. An id with no resource entry, such as a generated one,
     * gives null instead of throwing.
     */
    private fun idName(view: View): String? =
        if (view.id <= 0) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    private fun show(name: String) {
        println("screen ($name): ${activities.last().get().javaClass.simpleName}")
        // Only the latest toast is printed, so two toasts within one step show as one.
        if (ShadowToast.shownToastCount() > toasts) println("  toast \"${ShadowToast.getTextOfLatestToast()}\"")
        toasts = ShadowToast.shownToastCount()
        val windows = windows()
        for (window in windows) {
            println("  window ${window.javaClass.simpleName}")
            for (view in views(window)) {
                val id = idName(view)
                val text = (view as? TextView)?.text?.toString()
                // Row counts come from the adapter, so they include rows that are not on screen.
                val rows = (view as? RecyclerView)?.adapter?.itemCount ?: (view as? AdapterView<*>)?.count
                // Views with neither an id name nor text are left out.
                if (id == null && text.isNullOrEmpty()) continue
                println("    ${id ?: "-"}" + (text?.let { " \"$it\"" } ?: "") + (rows?.let { " ($it rows)" } ?: ""))
            }
        }
        for (notification in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
            println("  notification \"${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
                "\"${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}\"")
        // With native graphics off, the screen is printed but never drawn.
        if (!ShadowView.useRealGraphics()) {
            println("  no PNG: Robolectric's native graphics is off")
            return
        }
        // The first window's root view sets the bitmap size, so anything beyond its bounds is
        // clipped.
        val root = windows.first().rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Black fills whatever no window covers.
        canvas.drawColor(Color.BLACK)
        for (window in windows) {
            // Each window is drawn at its own screen position, so a dialog lands above the
            // activity beneath it.
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        dir.mkdirs()
        val file = File(dir, "screen-$name.png")
        // PNG is lossless, so the quality value of 100 does not change the file.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path}")
    }
}
