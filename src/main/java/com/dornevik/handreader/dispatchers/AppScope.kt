/*
 * Declares a shared coroutine scope and a tagged fire-and-forget task launcher.
 */
package com.dornevik.handreader.dispatchers

import kotlinx.coroutines.CoroutineScope

interface AppScope {

    val scope: CoroutineScope

    fun run(tag: String? = null, block: suspend () -> Unit)
}
