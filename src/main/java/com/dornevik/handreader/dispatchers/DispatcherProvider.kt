/*
 * Abstracts the main, default and IO dispatchers so callers can swap them.
 */
package com.dornevik.handreader.dispatchers

import kotlinx.coroutines.CoroutineDispatcher

interface DispatcherProvider {
    val main: CoroutineDispatcher
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
}
