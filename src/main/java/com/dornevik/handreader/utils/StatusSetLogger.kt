/*
 * When called like a function, logs the given set of connection statuses at debug level.
 */
package com.dornevik.handreader.utils

import com.dornevik.handreader.data.models.ConnectionStatus
import timber.log.Timber
import java.util.EnumSet

private class StatusSetLogger {

    suspend operator fun invoke(values: EnumSet<ConnectionStatus>) {
        Timber.d("values: $values")
    }
}
