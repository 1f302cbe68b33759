/*
 * Starts an external reader-module process from the first java.library.path folder, passing the
 * given tag arguments, and waits for its "ready" line. It also sets the model name the reader
 * library checks. after destroys RFIDHandler's reader and clears its codes and flag, destroys the
 * library's Reader singleton, then kills the process and waits for it to exit.
 */
package com.dornevik.handreader

import com.jaldetor.lib.rfid.Reader
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowBuild
import java.io.File

/**
 * The handheld's part for tests of the reader path: a model name the reader library supports, and
 * the reader module stand-in (stubs/native/reader_module.c, built beside the JNI stand-ins in the
 * folder on java.library.path) on /dev/ttyS2, given [tags] as EPC[:RSSI]. Afterwards the reader
 * is destroyed and the app's reader state cleared, as a new process would have them.
 */
class ReaderModuleRule(private vararg val tags: String) : ExternalResource() {
    private lateinit var module: Process

    override fun before() {
        // Set in before, which runs ahead of the test body, so the model is in place before the
        // app touches the reader.
        ShadowBuild.setModel("HR711")
        // Only the first path entry is used; both the module binary and its log file live there.
        val dir = File(System.getProperty("java.library.path").split(File.pathSeparator).first())
        // stderr is appended to the log file rather than replacing it, so output from earlier
        // tests stays readable.
        module = ProcessBuilder(File(dir, "reader-module").path, *tags)
            .redirectError(ProcessBuilder.Redirect.appendTo(File(dir, "reader-module.log")))
            .start()
        // Blocks until the process prints its first line. A line not starting with "ready", or end
        // of stream (null), fails the test and points to the log.
        val ready = module.inputStream.bufferedReader().readLine()
        check(ready?.startsWith("ready") == true) { "reader module stand-in did not start, see $dir/reader-module.log" }
    }

    override fun after() {
        RFIDHandler.destroy()
        RFIDHandler.clearCodes()
        RFIDHandler.inventoryActive = false
        // Reader's static instance is read by reflection and destroyed only when set.
        Reader::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .let { (it.get(null) as Reader?)?.destroy() }
        module.destroy()
        // waitFor ensures the process has exited before the next test starts another one.
        module.waitFor()
    }
}
