/*
 * Maps each DispatcherProvider slot straight onto the matching kotlinx.coroutines Dispatchers
 * singleton, read again on every access.
 */
package com.dornevik.handreader.dispatchers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class AppDispatcherProvider : DispatcherProvider {
    override val main: CoroutineDispatcher
        get() = Dispatchers.Main
    override val default: CoroutineDispatcher
        get() = Dispatchers.Default
    override val io: CoroutineDispatcher
        get() = Dispatchers.IO
}
