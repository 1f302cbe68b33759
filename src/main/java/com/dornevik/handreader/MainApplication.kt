/*
 * Application subclass that, on creation, loads ThreeTen time-zone data, creates Firebase
 * Analytics with the stored MAC address as user id, plants a Crashlytics-backed Timber tree, then
 * starts Koin. The init block stores the instance in the companion object, so the rest of the app
 * can reach it through MainApplication.app.
 */
package com.dornevik.handreader

import android.app.Application
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.threetenabp.AndroidThreeTen
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.di.appModule
import com.dornevik.handreader.di.repositoriesModule
import com.dornevik.handreader.di.viewModelsModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import timber.log.Timber

open class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this@MainApplication)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this).apply {
            setUserId(AppSettings.getInstance(baseContext).macAddress)
        }
        Timber.plant(CrashReportingTree())
        // startKoin may run only once per process, so a subclass that overrides setupDi replaces
        // this module setup rather than adding to it.
        setupDi()
    }

    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int,
                         tag: String?,
                         message: String,
                         t: Throwable?) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            FirebaseCrashlytics.getInstance().log(message)
            // Every INFO, WARN or ERROR message becomes a Crashlytics log line. Only ERROR logs
            // that carry a throwable are recorded as exceptions, so a WARN with a throwable leaves
            // only its message.
            if (t == null)
                return
            if (priority == Log.ERROR) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        }
    }

    init {
        // This runs during construction, before onCreate, so app is already set in onCreate;
        // reading it before construction throws UninitializedPropertyAccessException.
        instance = this@MainApplication
    }

    lateinit var firebaseAnalytics: FirebaseAnalytics

    open fun setupDi() {
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@MainApplication)
            modules(appModule, repositoriesModule, viewModelsModule)
        }
    }

    companion object {
        private lateinit var instance: MainApplication

        val app: MainApplication
            get() = instance
    }

}
