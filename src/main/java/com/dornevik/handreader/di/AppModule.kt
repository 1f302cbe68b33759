/*
 * Registers application-wide services in a Koin module as singletons, each built once on first
 * lookup and then shared. Every get() argument is resolved from the container by the constructor
 * parameter's type, so the order of declarations here does not matter.
 */
package com.dornevik.handreader.di

import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.activities.settings.IAppSettings
import com.dornevik.handreader.dispatchers.AppDispatcherProvider
import com.dornevik.handreader.dispatchers.AppScope
import com.dornevik.handreader.dispatchers.AppScopeImpl
import com.dornevik.handreader.dispatchers.DispatcherProvider
import com.dornevik.handreader.utils.ConnectionStatusWatcher
import com.dornevik.handreader.utils.ConnectionStatusWatcherImpl
import com.dornevik.handreader.utils.NetworkHelper
import com.dornevik.handreader.utils.NetworkHelperImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    // The cast throws ClassCastException on lookup if the running application is not a
    // MainApplication.
    single<MainApplication> { androidApplication() as MainApplication }
    single<DispatcherProvider> { AppDispatcherProvider() }
    single<AppScope> { AppScopeImpl(get()) }
    single<NetworkHelper> { NetworkHelperImpl(androidContext(), get()) }
    single<ConnectionStatusWatcher> { ConnectionStatusWatcherImpl(get(), get()) }
    single<IAppSettings> { AppSettings.getInstance(get()) }
}
