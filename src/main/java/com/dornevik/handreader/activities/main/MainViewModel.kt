/*
 * Connects the main screen to repository data, time-sync callbacks and a bound upload service. At
 * construction it subscribes to TimeManager and starts mirroring connection status into LiveData.
 * GPS and SNTP state changes are posted to LiveData. A GPS fix or a finished SNTP sync writes the
 * current time difference to the repository, then waits for the upload service to bind before
 * enabling upload. startServices starts and binds the service; stopServices, also run from
 * onCleared, stops and unbinds it. File creation and clearing run on the IO dispatcher and report
 * progress through mainStateFlow.
 */
package com.dornevik.handreader.activities.main

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.activities.main.enums.GpsState
import com.dornevik.handreader.activities.main.enums.SntpState
import com.dornevik.handreader.ccnet.UploadService
import com.dornevik.handreader.ccnet.UploadServiceListener
import com.dornevik.handreader.data.DataRepository
import com.dornevik.handreader.data.models.ConnectionStatus
import com.dornevik.handreader.dispatchers.DispatcherProvider
import com.dornevik.handreader.timecorrection.TimeListener
import com.dornevik.handreader.timecorrection.TimeManager
import com.dornevik.handreader.utils.ConnectionStatusWatcher
import com.dornevik.handreader.utils.ExportHelper
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class MainViewModel(
    private val dataRepository: DataRepository,
    private val app: MainApplication,
    private val connectionStatusWatcher: ConnectionStatusWatcher,
    private val dispatchers: DispatcherProvider
) : ViewModel(),
    TimeListener, UploadServiceListener {

    /**
     * Stops startUploadService from binding and starting twice; stopUploadService resets it so a
     * later start binds again.
     */
    private var uploadServiceRunning: Boolean = false

    val passingsLiveData = dataRepository.getMinimalPassingsForActiveFile().asLiveData(dispatchers.main)
    val lastPassingTime = dataRepository.getLastPassingTime()
    val uniqueCount = dataRepository.getUniqueCount()
    val totalCount = dataRepository.getTotalCount()
    val uploadQueueCount = dataRepository.getUploadQueueCount().asLiveData(dispatchers.main)
    val lastFile = dataRepository.getLastFile()

    // Interface: GPS/Time
    val gpsState = MutableLiveData(GpsState.Searching)
    val gpsSecondsPassed = MutableLiveData<Long>()
    val sntpState = MutableLiveData(SntpState.NotSynced)

    val connectionStatus = MutableLiveData(ConnectionStatus.Offline)

    private val _mainState = MutableStateFlow<MainScreenState>(MainScreenState.None)
    val mainStateFlow = _mainState.asStateFlow()

    /**
     * Does not hold the service strongly. It stays empty until onServiceConnected fills it and is
     * cleared again on disconnect, so every use goes through get() with a null check.
     */
    var uploadServiceRef = WeakReference<UploadService>(null)
    private val uploadServiceIntent = Intent(app, UploadService::class.java)

    init {
        TimeManager.subscribe(this)

        viewModelScope.launch {
            // Each emission is a collection of statuses; its last element is shown, and Offline is
            // used when it is empty.
            connectionStatusWatcher.statusFlow.collect { state ->
                connectionStatus.postValue(
                    state.lastOrNull() ?: ConnectionStatus.Offline
                )
            }
        }
    }

    /**
     * Polls every 100 ms until the service has bound. The loop ends only when binding happens or
     * the viewModelScope is cancelled, since delay is cancellable.
     */
    private suspend fun enableUpload() {
        Timber.d("Enabling upload.")
        while (uploadServiceRef.get() == null) {
            Timber.d("Waiting for uploadservice to be connected.")
            delay(100)
        }
        uploadServiceRef.get()!!.enableUpload()
    }

    fun startServices() {
        startUploadService()
    }

    fun stopServices() {
        stopUploadService()
        TimeManager.locationService.stopLocationUpdates()
    }

    /**
     * Unsubscribes first, while uploadServiceRef still points at the service, and only then stops
     * and unbinds it.
     */
    override fun onCleared() {
        unsubscribe()
        stopServices()
        super.onCleared()
    }

    private fun startUploadService() {
        if(!uploadServiceRunning) {
            // BIND_AUTO_CREATE creates the service for the binding. startService keeps it running
            // after unbinding until stopService is called.
            app.baseContext.bindService(uploadServiceIntent, uploaderServiceConnection, Context.BIND_AUTO_CREATE)
            app.baseContext.startService(uploadServiceIntent)
            uploadServiceRunning = true
        }
    }

    private val uploaderServiceConnection = object : ServiceConnection {
        // Keeps the service from the LocalBinder and registers this view model for its listener
        // callbacks.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            uploadServiceRef =
                WeakReference(((service as UploadService.LocalBinder).service))
            uploadServiceRef.get()?.subscribe(this@MainViewModel)
            Timber.d( "Uploader service connected")
        }

        // unsubscribe() also removes this model from TimeManager, so GPS and SNTP updates stop
        // arriving after a disconnect.
        override fun onServiceDisconnected(className: ComponentName) {
            unsubscribe()
            uploadServiceRef.clear()
            Timber.d("Uploader service disconnected")
        }
    }

    private fun stopUploadService() {
        app.baseContext.stopService(uploadServiceIntent)
        app.baseContext.unbindService(uploaderServiceConnection)
        uploadServiceRunning = false
    }

    /**
     * Order: Working, clear repository, clear the service queue if bound, OnClear, then a new file
     * without notifying. createNewFile launches its own coroutine, so this one does not wait for
     * it.
     */
    fun clearDevice() {
        viewModelScope.launch(dispatchers.io) {
            _mainState.value = MainScreenState.Working
            dataRepository.clear()
            uploadServiceRef.get()?.clearQueue()
            _mainState.value = MainScreenState.OnClear
            createNewFile(false)
        }
    }

    // Listener
    override fun onGpsCountdownChanged(secondsRemaining: Long) {
        // Every countdown tick puts the displayed state back to Searching, together with the
        // remaining seconds.
        gpsSecondsPassed.postValue(secondsRemaining)
        gpsState.postValue(GpsState.Searching)
    }

    override fun onGpsStateChanged(state: GpsState) {
        // A fix syncs with whatever difference TimeManager holds at this moment.
        if (state == GpsState.Fix) {
            syncTimeAndEnableUpload(TimeManager.timeDiffInMs)
        }

        gpsState.postValue(state)
    }

    override fun onSntpStateChanged(state: SntpState) {
        // An SNTP result arriving while GPS is still Searching is shown as GPS NotFound. The check
        // reads value, which may not yet reflect pending postValue calls.
        if (gpsState.value == GpsState.Searching) {
            gpsState.postValue(GpsState.NotFound)
        }

        sntpState.postValue(state)

        if (state == SntpState.Synced) {
            syncTimeAndEnableUpload(TimeManager.timeDiffInMs)
        }
    }

    /**
     * Uses Dispatchers.IO directly rather than the injected provider. enableUpload may suspend
     * here until the service binds.
     */
    private fun syncTimeAndEnableUpload(timeDiffInMs: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            dataRepository.updateTimeSync(timeDiffInMs)
            enableUpload()
        }
    }

    override fun onFileCreated() {
        // Setting Working first makes the value differ, so StateFlow emits NewFileSynced even if
        // that was already the current state. Collectors may see only the second value because
        // StateFlow conflates.
        _mainState.value = MainScreenState.Working
        _mainState.value = MainScreenState.NewFileSynced
    }

    override fun onCommandReceived(command: Int) {
        // Values other than 2 and 3 are ignored.
        if (command == 2 ) {
            // New file command: the service answers with the last file, so it waits for this one.
            runBlocking { createNewFile(false).join() }
        }
        if (command == 3) {
            clearDevice()
        }
    }

    // Actions (from ui)
    fun connectionSpeedKBps() = uploadServiceRef.get()?.connectionSpeedKBps() ?: 0

    /**
     * Builds a GPS section, two blank lines, then an internet-time section only when there is no
     * fix. For example, with a fix and timeDiffInMs 1500 the text ends with "Time diff: 1.5 sec".
     * A null GPS state adds nothing to the first section.
     */
    fun gpsInfoDetailedForDisplay(): String {
        val builder = StringBuilder()
        when (gpsState.value) {
            GpsState.SensorDisabled -> {builder.append("GPS sensor disabled.") }
            GpsState.PermissionsRequired -> {builder.append("Permissions required.") }
            GpsState.Searching -> {builder.append("Searching GPS signal..") }
            GpsState.Fix -> {
                builder.appendLine(
                    String.format(
                        "Fix found, accuracy: %s",
                        TimeManager.gpsAccuracyInM()
                    )
                )
                builder.append(
                    String.format(
                        "Time diff: %s sec",
                        TimeManager.timeDiffInMs / 1000f
                    )
                )
            }
            GpsState.NotFound -> { builder.append("Could not get GPS fix.") }
            null -> {}
        }
        builder.appendLine()
        builder.appendLine()

        // With a fix the time difference is already shown above, so the SNTP details are skipped.
        if (gpsState.value != GpsState.Fix) {
            builder.append("Internet time: ")
            when (sntpState.value) {
                SntpState.Synced -> {
                    builder.appendLine(String.format("Time synced"))
                    builder.append(
                        String.format(
                            "Time diff: %s sec",
                            TimeManager.timeDiffInMs / 1000f
                        )
                    )
                }
                SntpState.Error -> {
                    builder.append("Could not sync time. Check your internet connection. Passings will not be uploaded to T&S.")
                }
                null -> {
                    builder.append("Not synced")
                }
                SntpState.NotSynced -> {
                    builder.append("Not synced")
                }
                SntpState.Connecting -> {
                    builder.append("Connecting..")
                }
            }
        }
        builder.appendLine()

        return builder.toString()
    }

    /**
     * Returns the Job so onCommandReceived can join it. With notifyTS true the upload service, if
     * bound, is also told about the new file.
     */
    fun createNewFile(notifyTS: Boolean) =
        viewModelScope.launch(dispatchers.io) {
            _mainState.value = MainScreenState.Working
            dataRepository.createNewFile(notifyTS)
            _mainState.value = MainScreenState.NewFileCreated
            if(notifyTS) uploadServiceRef.get()?.syncFileCreation()
        }

    internal fun exportFileCheckPermission(activity: AppCompatActivity) {
        // Write permission is checked only on API 28 and lower. When it is missing, this call only
        // requests it with request code 1 and does not start the export.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            exportFile(activity)
        }
    }

    private fun exportFile(activity: AppCompatActivity) {
        ExportHelper.tryStartExport(activity, null)
    }

    /**
     * Called from onCleared and on service disconnect. When no service is bound, only the
     * TimeManager subscription is removed.
     */
    fun unsubscribe() {
        uploadServiceRef.get()?.unSubscribe(this)
        TimeManager.unsubscribe(this)
    }
}
