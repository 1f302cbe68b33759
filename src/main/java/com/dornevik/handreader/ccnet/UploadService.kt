/*
 * Runs the device's sync with the server as a bound Android service. While the network is up, one
 * sync coroutine loops: it reconnects and announces the device with MSG_ONLINE. Each pass then
 * reads incoming frames, answers server commands, uploads queued passings once the TS state is
 * reached, sends any queued file or clear messages, and pings every 10 s. Connection state lives
 * in ConnectionStatusWatcher as CCNET, DeviceIsRegisteredInCcnet and TS, and clients in the same
 * process set flags through LocalBinder that the loop reads on its next pass. Passings upload only
 * after enableUpload and after the server sends SEND_PASSINGS_FROM_INDEX, the only place that sets
 * uploadActive.
 */
package com.dornevik.handreader.ccnet

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.dornevik.handreader.FILE_IS_SYNCED
import com.dornevik.handreader.RECONNECT_TIMEOUT_MS
import com.dornevik.handreader.TSConn
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.data.DataRepository
import com.dornevik.handreader.data.Passing
import com.dornevik.handreader.data.converters.toTSFile
import com.dornevik.handreader.data.converters.toTSPassing
import com.dornevik.handreader.data.models.ConnectionStatus
import com.dornevik.handreader.dispatchers.DispatcherProvider
import com.dornevik.handreader.utils.ConnectionStatusWatcher
import com.dornevik.handreader.utils.NetworkHelper
import com.dornevik.handreader.utils.NetworkUtil
import com.dornevik.handreader.utils.TooManyFailedPingsException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import org.koin.android.ext.android.inject
import org.threeten.bp.ZonedDateTime
import timber.log.Timber

/**
 * Consecutive failed pings tolerated; the 21st failure throws and the sync job restarts.
 */
private const val FAILED_PINGS_LIMIT = 20

class UploadService : Service() {
    private val dispatchers: DispatcherProvider by inject()
    private val dataRepository: DataRepository by inject()
    private val connStatusWatcher: ConnectionStatusWatcher by inject()
    private val networkHelper: NetworkHelper by inject()
    private val ccNetHelper: ICCNetHelper by inject()
    private val socketConnection: ISocketConnection by inject()

    /**
     * Logs failures of coroutines in serviceScope, including a sync job that ends with
     * TooManyFailedPingsException, rather than passing them to the thread's default handler.
     */
    private val excHandler = CoroutineExceptionHandler { context, exception ->
        Timber.w(exception, "exception caught in serviceScope with: \n $context")
    }
    /**
     * SupervisorJob keeps one child's failure from cancelling the others, so the network collector
     * in onCreate survives a failed sync job.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + dispatchers.default + excHandler)

    /**
     * Reset on each successful ping and on each new sync job.
     */
    private val failedPingsCount = AtomicInteger(0)

    /**
     * Last index received in SEND_PASSINGS_FROM_INDEX; the repository is asked to upload again
     * from it.
     */
    private var requestedUploadFromIndex: Long = 0
    /**
     * Set only by enableUpload; nothing in this class clears it.
     */
    private var uploadEnabled: Boolean = false
    /**
     * True only after SEND_PASSINGS_FROM_INDEX; STOP_PASSING, a clear or a disconnect turns it
     * off.
     */
    private var uploadActive: Boolean = false
    /**
     * Time of the last successful ping. Failures leave it unchanged, so the next pass pings again.
     */
    private var lastPingTime: Long = 0
    /**
     * Bytes per millisecond of the last passing upload, roughly kB/s.
     */
    private var connectionSpeed: Int = 0
    /**
     * Requests from clients; each is cleared only once the matching send succeeds.
     */
    private var shouldSyncFiles: Boolean = false
    private var shouldSendClear: Boolean = false
    private val uploadListeners = ArrayList<UploadServiceListener>()

    /**
     * Returned from onBind so clients in the same process can call this service directly.
     */
    inner class LocalBinder : Binder() {
        internal val service: UploadService get() = this@UploadService
    }

    /**
     * Starts or cancels the sync job on each network state emitted. Each true restarts the job,
     * because launchSyncJob cancels any running one.
     */
    override fun onCreate() {
        serviceScope.launch {
            networkHelper.stateFlow.collect { isConnected ->
                Timber.d("network isConnected = $isConnected")
                if (isConnected) {
                    launchSyncJob()
                } else {
                    syncJob?.cancel()
                }
            }
        }
    }

    internal var syncJob: Job? = null
    /**
     * Cancels any running job first, so a new loop replaces the old one.
     */
    internal fun launchSyncJob() {
        syncJob?.cancel()
        syncJob = serviceScope.launch(dispatchers.io) {
            Timber.i("SyncJob launched")
            failedPingsCount.set(0)
            while (isActive) {
                // Refreshed each pass, so a socket dropped by disconnectSocket is seen as down.
                socketConnection.updateConnectionStatus()

                // The delay before reconnecting spaces out attempts while the server is
                // unreachable.
                if (!socketConnection.connected) {
                    delay(RECONNECT_TIMEOUT_MS)
                    connectSocket()
                }
                // Both statuses come from connectSocket. An unlisted device gets CCNET without
                // DeviceIsRegisteredInCcnet, and an unknown reply gets neither, so the socket is
                // closed and a later pass connects again after the delays.
                if (!connStatusWatcher.hasStatus(ConnectionStatus.DeviceIsRegisteredInCcnet) || !connStatusWatcher.hasStatus(ConnectionStatus.CCNET)) {
                    Timber.d("retrying connection to CCNET")
                    disconnectSocket()
                    delay(RECONNECT_TIMEOUT_MS)
                    continue
                }
                // Lets a pending cancellation take effect before any socket work in this pass.
                yield()

                logCurrentStatus()
                performSync()
                // Paces the loop; readBytes waits only 1 ms, so without this delay the loop would
                // run back to back.
                delay(1000)
            }
        }.also { it.invokeOnCompletion { e ->
            // this block will always be called (exception handling)
            val reason = when (e) {
                null -> "normal"
                is CancellationException -> "cancelled"
                else -> e.message
            }
            Timber.i("SyncJob - finished. reason: $reason")

            // A job replaced by launchSyncJob may finish after the newer one is stored; the
            // identity check keeps it from closing the newer job's socket.
            if (syncJob === it) {
                disconnectSocket()
            }

            // Only ping exhaustion restarts the loop; cancellation and other failures end it until
            // launchSyncJob is called again.
            if (e is TooManyFailedPingsException) {
                Timber.w("TooManyFailedPingsException detected - restarting SyncJob in 1s")
                serviceScope.launch {
                    delay(1000)
                    launchSyncJob()
                }
            }
        } }
    }

    /**
     * Server input is read and answered first, so a TS status or stop from the server applies
     * before uploading; queued sends come next, then the ping.
     */
    private suspend fun performSync() {
        handleIncomingMessages()

        if (connStatusWatcher.hasStatus(ConnectionStatus.TS)) {
            tryUploadPassings()
        }

        performQueuedOutgoingTasks()

        // may throw TooManyFailedPingsException
        sendPingMessages()
    }

    private suspend fun logCurrentStatus() {
        // firstOrNull takes one value of the count flow, or null if the flow ends empty.
        val queueCount = dataRepository.getUploadQueueCount().firstOrNull()
        Timber.tag("SyncJob")
                .i("Stats: ConnStatus=${connStatusWatcher.statusFlow.value.lastOrNull()}, " +
                        "$queueCount passings, uploadActive=$uploadActive, uploadEnabled=$uploadEnabled, " +
                        "socketConnected=${socketConnection.connected}")
    }

    /**
     * Pings at most once per 10 s after a success: an empty framed message over TS, or a
     * "~PING\r\n" request over plain CCNET; with neither status nothing is sent. Example: after 20
     * earlier failures, the next failure counts 21 and throws.
     */
    private fun sendPingMessages() {
        if (System.currentTimeMillis() > lastPingTime + 10 * 1000) {
            val (success, protocolName) = when {
                connStatusWatcher.hasStatus(ConnectionStatus.TS) ->
                    PingResult(isEmptyTSMessageSent(), "TS")
                connStatusWatcher.hasStatus(ConnectionStatus.CCNET) ->
                    PingResult(socketConnection.sendCommand("~PING\r\n") != null, "CCNET")
                else -> return
            }
            Timber.d("${if (success) "Sent " else "Failed sending "}$protocolName ping")

            if (success) {
                lastPingTime = System.currentTimeMillis()
                failedPingsCount.set(0)
            } else {
                if (failedPingsCount.incrementAndGet() > FAILED_PINGS_LIMIT) {
                    throw TooManyFailedPingsException()
                }
            }
        }
    }

    /**
     * A handled text command ends that frame's processing, while unhandled text commands are
     * passed over. A binary frame that fails to parse is logged and skipped.
     */
    private suspend fun handleIncomingMessages() {
        val readBytes = socketConnection.readBytes()
        if (readBytes == null || readBytes.isEmpty()) {
            Timber.i("Socket: no new data")
            return
        }
        Timber.d("readBytes result: $readBytes")
        socketConnection.traceBytes(readBytes)

        val commands = ccNetHelper.parseServerCommands(readBytes)
        for (serverCommand in commands) {
            if (serverCommand.ccnet != null && handleIncomingCCnetMessage(serverCommand.ccnet)) {
                continue
            }
            if (serverCommand.ts != null) {
                val parsedMessage = try {
                    TSConn.ServerMessage.parseFrom(serverCommand.ts)
                } catch (ex: Exception) {
                    Timber.w(ex, "Could not parse TS message")
                    continue
                }

                handleIncomingTSCommand(parsedMessage)
            }
        }
    }

    /**
     * @return true if the command has been handled.
     */
    private suspend fun handleIncomingCCnetMessage(data: String): Boolean {
        // Returns true only for disconnect-type messages. "~CONNECT~ONLINE", derived from a
        // "~OK~CONNECT...~ONLINE" reply, records the TS state but still reports the message as
        // unhandled.
        return when (ccNetHelper.parseCommand(data)) {
            "~DISCONNECT",
            "~CONNECT~OFFLINE" -> {
                // Disconnects only while CCNET is recorded, so a repeated message after teardown
                // does nothing.
                if (connStatusWatcher.hasStatus(ConnectionStatus.CCNET)) {
                    disconnectSocket()
                }
                true
            }
            "~CONNECT~ONLINE" -> {
                connStatusWatcher.offerStatus(ConnectionStatus.TS)
                false
            }
            else -> false
        }
    }

    /**
     * Collects the answers to all commands in one ReaderMessage and sends it once as a single
     * frame, even when no command added anything. Listener codes are 1 for STOP_PASSING, 2 for
     * NEW_FILE, 3 for CLEAR_DEVICE and 4 for SEND_FILES. Any exception, such as a missing last
     * file in NEW_FILE, is logged and the reply is not sent.
     */
    private fun handleIncomingTSCommand(msg: TSConn.ServerMessage) {
        val outHandReader = TSConn.ReaderMessage.newBuilder()

        try {
            if (msg.command.commandsList == null || msg.command.commandsList.isEmpty()) {
                Timber.d("No new commands, nothing to do")
                return
            }
            // Handle TS commands
            for (command in msg.command.commandsList) {
                when (command.type) {
                    TSConn.Command.CommandType.STOP_PASSING -> {
                        uploadActive = false

                        uploadListeners.forEach { l -> l.onCommandReceived(1) }
                    }

                    TSConn.Command.CommandType.NEW_FILE -> {
                        uploadListeners.forEach { l -> l.onCommandReceived(2) }

                        val lastFile = dataRepository.getLastFileWithCount()
                        outHandReader.addFile(lastFile!!.toTSFile())
                    }

                    // The clear frame goes out at once as its own frame, ahead of the combined
                    // reply sent after the loop.
                    TSConn.Command.CommandType.CLEAR_DEVICE -> {
                        uploadListeners.forEach { l -> l.onCommandReceived(3) }

                        // the response of a clear device will be a clear passings message
                        sendClear()
                    }

                    TSConn.Command.CommandType.SEND_FILES -> {
                        val files = dataRepository.getFilesWithCount()
                        outHandReader.addAllFile(files.map { f -> f.toTSFile() })

                        uploadListeners.forEach { l -> l.onCommandReceived(4) }
                    }

                    TSConn.Command.CommandType.SEND_PASSINGS_FROM_INDEX -> {
                        // First stop upload, then send all passings from P
                        uploadActive = false
                        // uploadActive is set true after this request, so tryUploadPassings starts
                        // sending on the next pass if uploads are enabled.
                        requestedUploadFromIndex = command.parameter
                        dataRepository.requestNewUploadFromIndex(requestedUploadFromIndex)
                        uploadActive = true
                    }

                    // Example: at UTC+02:00 the offset is 7200 s, sent as 120; at UTC-05:30 it is
                    // sent as -330.
                    TSConn.Command.CommandType.SEND_CLOCK -> {
                        val clock = TSConn.ReaderMessage.Clock.newBuilder()
                        // offset from UTC in minutes
                        clock.timeZoneId = (ZonedDateTime.now().offset.totalSeconds / 60).toLong()
                        outHandReader.clock = clock.build()
                    }

                    TSConn.Command.CommandType.SEND_DEVICE_NAME -> {
                        val deviceName = TSConn.ReaderMessage.DeviceName.newBuilder()
                        deviceName.deviceName = AppSettings.getInstance(this).deviceName
                        outHandReader.deviceName = deviceName.build()
                    }

                    TSConn.Command.CommandType.SEND_DEVICE -> {
                        val device = TSConn.ReaderMessage.Device.newBuilder()
                        device.version = 1
                        device.mac = NetworkUtil.macAddressWithoutColons

                        outHandReader.device = device.build()
                    }

                    else -> {}
                }
            }

            Timber.d("Send response to T&S:")
            ccNetHelper.printReaderMessage(outHandReader)
            val data = outHandReader.build().toByteArray()
            val toSend = ccNetHelper.makeServerMessage(data)
            socketConnection.sendBytes(toSend)
        } catch (ex: Exception) {
            Timber.e("Error processing protobuf command: $ex, data $msg")
        }
    }

    /**
     * Runs on every pass. Each flag stays set until its send succeeds, so a failed send is retried
     * on the next pass.
     */
    private suspend fun performQueuedOutgoingTasks() {
        if (shouldSyncFiles) {
            sendFileCreatedCommand()
        }
        if (shouldSendClear) {
            sendClear()
        }
    }

    /**
     * Also reached from CLEAR_DEVICE. Uploading stays stopped until the server sends
     * SEND_PASSINGS_FROM_INDEX again.
     */
    private fun sendClear() {
        uploadActive = false

        val clear = TSConn.ReaderMessage.Clear.newBuilder()
        clear.deviceHasCleared = true
        val outHandReader = TSConn.ReaderMessage.newBuilder().setClear(clear.build())

        ccNetHelper.printReaderMessage(outHandReader)

        val byteArray = outHandReader.build().toByteArray()
        if (socketConnection.sendBytes(ccNetHelper.makeServerMessage(byteArray))) {
            shouldSendClear = false
        }
    }

    /**
     * Sends each not-synced file as its own frame and marks it synced right after. A failed send
     * throws inside runCatching, which stops the loop and leaves shouldSyncFiles set; files sent
     * before the failure stay marked.
     */
    private suspend fun sendFileCreatedCommand() {
        Timber.d("syncing created files")
        runCatching {
            val filesToSync = dataRepository.getNotSyncedFiles()

            for (fileToSync in filesToSync) {
                Timber.d("syncing: $fileToSync")
                val protobufResponse = TSConn.ReaderMessage.newBuilder()
                val file = fileToSync.toTSFile()
                protobufResponse.addFile(file)
                ccNetHelper.printReaderMessage(protobufResponse)
                val byteArray = protobufResponse.build().toByteArray()

                if (socketConnection.sendBytes(ccNetHelper.makeServerMessage(byteArray))) {
                    fileToSync.file.syncStatus = FILE_IS_SYNCED
                    dataRepository.updateFile(fileToSync.file)
                } else {
                    throw IllegalArgumentException("failed to sync $fileToSync")
                }
            }
        }.onSuccess {
            // The queue has been fully uploaded at this point
            shouldSyncFiles = false

            // Listeners are told only when every file in the run was sent.
            uploadListeners.forEach { l -> l.onFileCreated() }
        }.onFailure { ex ->
            Timber.w(ex)
        }
    }

    /**
     * Sends an empty 'message' to the server, so it knows the client is still alive.
     * This message is only used over a 'TS' connection.
     */
    private fun isEmptyTSMessageSent(): Boolean {
        // An empty message serializes to zero bytes, so the frame is just the five-byte header
        // with length 0.
        val heartbeatHandReader = TSConn.ReaderMessage.newBuilder().build()
        val bytes = heartbeatHandReader.toByteArray()
        return socketConnection.sendBytes(ccNetHelper.makeServerMessage(bytes))
    }

    /**
     * The queue is read before the checks. All queued passings go in one frame and are marked
     * uploaded only when sendBytes succeeds.
     */
    private suspend fun tryUploadPassings() {
        val passings: List<Passing> = dataRepository.getUploadQueue()

        if (!uploadActive || !uploadEnabled || passings.isEmpty()) {
            return
        }
        val protobufResponse = TSConn.ReaderMessage.newBuilder()
        protobufResponse.addAllPassings(passings.map { p -> p.toTSPassing() })

        val byteArray = protobufResponse.build().toByteArray()

        val start = System.currentTimeMillis()
        if (socketConnection.sendBytes(ccNetHelper.makeServerMessage(byteArray))) {
            val elapsedTime = (System.currentTimeMillis() - start).toInt()
            // Example: 50,000 bytes in 25 ms gives 2000. A send that takes under 1 ms gives 0,
            // which avoids dividing by zero.
            connectionSpeed = if (elapsedTime > 0) byteArray.size / elapsedTime else 0

            Timber.d("Took %s seconds to upload passings", elapsedTime / 1000f)

            dataRepository.setPassingUploaded(passings.map { it.index })
        }
    }

    /**
     * Clears all three statuses so the loop reconnects. The status log runs in its own coroutine
     * because this function does not suspend.
     */
    private fun disconnectSocket() {
        socketConnection.disconnect()
        connStatusWatcher.removeStatus(
            ConnectionStatus.CCNET,
            ConnectionStatus.DeviceIsRegisteredInCcnet,
            ConnectionStatus.TS
        )
        // connection has been lost, stop uploading
        uploadActive = false

        Timber.d("socket has been disconnected")

        serviceScope.launch {
            logCurrentStatus()
        }
    }

    /**
     * Sends MSG_ONLINE and sets state from the exact reply. "~OK~ONLINE" allows export and records
     * CCNET plus registration; "~ERR~ONLINE~UNLISTED_DEVICE" blocks export and records CCNET only;
     * any other reply, or a failed connect, records nothing.
     */
    private fun connectSocket() {
        if (socketConnection.connect()) {
            val protocolMsg = socketConnection.sendCommand(CCNet.CCNetHelpers.MSG_ONLINE)
            if (protocolMsg == "~OK~ONLINE") {
                AppSettings.getInstance(this@UploadService).canExport = true
                connStatusWatcher.offerStatus(ConnectionStatus.CCNET, ConnectionStatus.DeviceIsRegisteredInCcnet)
            } else if (protocolMsg == "~ERR~ONLINE~UNLISTED_DEVICE") {
                AppSettings.getInstance(this@UploadService).canExport = false
                connStatusWatcher.offerStatus(ConnectionStatus.CCNET)
                connStatusWatcher.removeStatus(ConnectionStatus.DeviceIsRegisteredInCcnet)
            }
        }
    }

    /**
     * Cancelling the scope stops the network collector and the sync job, whose completion handler
     * closes the socket.
     */
    override fun onDestroy() {
        Timber.d("onDestroy")
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    private val mBinder = LocalBinder()

    fun enableUpload() {
        uploadEnabled = true
    }

    fun syncFileCreation() {
        shouldSyncFiles = true
    }

    fun clearQueue() {
        shouldSendClear = true
    }

    fun connectionSpeedKBps(): Int {
        return connectionSpeed
    }

    /**
     * Synchronized on the service, so adds and removes from different threads do not interleave.
     */
    @Synchronized
    fun subscribe(listener: UploadServiceListener) {
        uploadListeners.add(listener)
    }

    @Synchronized
    fun unSubscribe(listener: UploadServiceListener) {
        uploadListeners.remove(listener)
    }

    /**
     * True unless a sync job is running with uploads enabled and active and a file sync still
     * queued. Example: job active, uploadEnabled and uploadActive true, and shouldSyncFiles true
     * gives false; once the files are sent the flag clears and the result becomes true.
     */
    fun userCanCreateFile(): Boolean {
        return syncJob?.isActive != true || // socket hasn't started yet or we have no control over it
                !uploadEnabled || !uploadActive || !shouldSyncFiles
    }

}
