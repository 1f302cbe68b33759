/*
 * Contract for any source that exposes its current Boolean state as a StateFlow.
 */
package com.dornevik.handreader.utils

import kotlinx.coroutines.flow.StateFlow

interface NetworkHelper {
    val stateFlow: StateFlow<Boolean>
}
