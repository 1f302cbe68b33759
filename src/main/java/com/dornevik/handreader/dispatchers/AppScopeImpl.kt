/*
 * Runs background work on one long-lived scope built from the default dispatcher, a supervisor job
 * and a logging exception handler. Because the job is a supervisor, a task that throws is reported
 * to the handler and logged as a warning, and it does not cancel the other tasks or the scope.
 */
package com.dornevik.handreader.dispatchers

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

class AppScopeImpl(dispatcher: DispatcherProvider) : AppScope {
    private val excHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.w(exception, "exception caught with: " + "\n " + context)
        }
    }
    override val scope = CoroutineScope(SupervisorJob() + dispatcher.default + excHandler)

    override fun run(tag: String?, block: suspend () -> Unit) {
        scope.launch {
            val start = System.currentTimeMillis()
            // If block throws, the timing line below is skipped, and the handler logs the
            // exception instead.
            block()
            Timber.d("task $tag is completed, time: ${System.currentTimeMillis() - start} ms")
        }
    }
}
