/*
 * Main screen that shows the live list of passings and the status of the current file, and routes
 * the user to settings, files, export, device clearing and new-file creation. onCreate binds
 * MainViewModel to the layout, then feeds the RecyclerView adapter and status text views from its
 * LiveData and reacts to its mainStateFlow before asking it to start services. Each resume starts
 * location updates, or asks for permission, and picks how the trigger is handled: either the
 * button service or RFIDWrapper, which then gets the right-shift key events. Export finishes in
 * onActivityResult with the URI the user picked.
 */
package com.dornevik.handreader.activities.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.R
import com.dornevik.handreader.activities.PermissionBaseActivity
import com.dornevik.handreader.activities.files.FilesActivity
import com.dornevik.handreader.activities.main.popups.ConnectionStatusDialog
import com.dornevik.handreader.activities.main.ui.RelativeTimeTextView
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.activities.settings.SettingsActivity
import com.dornevik.handreader.databinding.ActivityMainBinding
import com.dornevik.handreader.timecorrection.TimeManager
import com.dornevik.handreader.utils.ExportHelper
import com.dornevik.handreader.utils.RFIDWrapper
import com.dornevik.handreader.utils.showAlert
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class MainActivity : PermissionBaseActivity() {
    private lateinit var binding: ActivityMainBinding
    private val mainViewModel: MainViewModel by viewModel()
    private val app: MainApplication by inject()
    /**
     * Created with the activity; initViews registers an insert observer on it that drives the
     * auto-scroll in scrollToLast.
     */
    internal val adapter = MainRecyclerViewAdapter()
    /**
     * Stays null until setPopupMenu runs from initViews; until then setNewFileOptionEnabled does
     * nothing.
     */
    private var menu: PopupMenu? = null
    /**
     * Holds the scroll started by the latest insert so that a newer insert can cancel it before
     * starting its own.
     */
    private var scrollJob: Job? = null


    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app.firebaseAnalytics.setCurrentScreen(this, "MainScreen", null)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        binding.viewModel = mainViewModel
        // Without a lifecycle owner, LiveData expressions in the layout would not update.
        binding.lifecycleOwner = this

        // initViews must run first because it creates the popup menu that NewFileSynced re-enables
        // and sets up the list that the observers fill.
        initViews()
        observeLivedata()

        initMainStateFlow()

        Timber.d("Device MAC: ${AppSettings.getInstance(this).macAddress}")
        // Services start only after every observer and the state collector are registered.
        mainViewModel.startServices()
    }

    private fun initMainStateFlow() {
        // A plain launch in lifecycleScope keeps collecting until the activity is destroyed,
        // including while it is stopped.
        lifecycleScope.launch {
            mainViewModel.mainStateFlow.collect { state ->
                when (state) {
                    is MainScreenState.NewFileCreated,
                    MainScreenState.OnClear -> {
                        adapter.resetAnimation()
                    }
                    is MainScreenState.NewFileSynced -> {
                        setNewFileOptionEnabled(true)
                    }
                    else -> Timber.d("nothing to do for $state")
                }
            }
        }
    }

    override fun onResume() {
        Timber.d("Resuming MainActivity")

        super.onResume()

        // Check if we have permission to access GPS
        if (TimeManager.locationService.validateLocationPermissions())
            TimeManager.locationService.startUpdatingLocation(this)
        else
            requestLocationPermissions()

        // Exactly one trigger path is set up: the button service, or RFIDWrapper, which then
        // relies on onKeyDown and onKeyUp below.
        if (AppSettings.getInstance(this).enableTriggerButtonService)
            tryStartButtonService()
        else
            RFIDWrapper.activate(this)

    }

    override fun onPause() {
        TimeManager.locationService.stopLocationUpdates()
        super.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Forwards right-shift presses only when the button service is off; the result of super is
        // still returned, so normal key handling goes on.
        if (!AppSettings.getInstance(this).enableTriggerButtonService && keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            RFIDWrapper.buttonDown(this)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!AppSettings.getInstance(this).enableTriggerButtonService && keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            RFIDWrapper.buttonUp(this)
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun observeLivedata() {
        mainViewModel.passingsLiveData.observe(this, {
            adapter.submitList(it)
        })
        mainViewModel.lastPassingTime.observe(this, {
            // A null time becomes reference 0.
            findViewById<RelativeTimeTextView>(R.id.textview_lastpassing).setReferenceTime(it ?: 0)
        })
        mainViewModel.lastFile.observe(this, {
            findViewById<TextView>(R.id.textview_fileinfo).apply {
                // Leading zeros are stripped, so a file named "00042" shows as 42; with no file, 0
                // is shown.
                text = getString(
                    R.string.current_file_name,
                    "${it?.name?.trimStart('0') ?: 0}"
                )
            }
        })
        mainViewModel.uniqueCount.observe(this, {
            findViewById<TextView>(R.id.textview_uniquepassings).apply {
                text = String.format(getString(R.string.total_amount_unique_passings), it)
            }
        })
        mainViewModel.totalCount.observe(this, {
            findViewById<TextView>(R.id.text_passings).apply {
                // The count picks the plural form and also fills the text; a null count is treated
                // as 0.
                text = resources.getQuantityString(R.plurals.passings_count, it ?: 0, it ?: 0)
            }
        })
    }



    private fun showGpsDialog() {
        showAlert(
            this,
            "Time sync status",
            mainViewModel.gpsInfoDetailedForDisplay()
        )
    }

    private fun initViews() {
        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val layoutManager = LinearLayoutManager(applicationContext)
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                // Only the newest insert's scroll runs, so a burst of inserts ends in one scroll
                // instead of several competing ones.
                if (scrollJob?.isActive == true)
                    scrollJob?.cancel()
                scrollJob = lifecycleScope.launch {
                    scrollToLast(layoutManager, positionStart, adapter)
                }
            }
        })
        findViewById<RecyclerView>(R.id.passings_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.passings_recycler_view).adapter = adapter
        setPopupMenu()
        binding.textviewStatusConnect.setOnClickListener {
            showConnectionDialog()
        }
        binding.textviewStatusGps.setOnClickListener {
            showGpsDialog()
        }
    }

    private fun setPopupMenu() {
        menu = PopupMenu(this, findViewById(R.id.contextMenuIcon))
        menu?.inflate(R.menu.main_menu)
        menu?.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {

                return when (item?.itemId) {
                    R.id.menu_settings -> {
                        val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                        startActivity(intent)
                        true
                    }
                    R.id.export_protobuff -> {
                        showExportDialog()
                        true
                    }
                    R.id.menu_clear_device -> {
                        showClearDeviceDialog()
                        true
                    }
                    R.id.menu_show_files -> {
                        val intent = Intent(this@MainActivity, FilesActivity::class.java)
                        startActivity(intent)
                        true
                    }
                    R.id.menu_file_new -> {
                        // The return value tells the menu whether the click was handled, so a
                        // refused request returns false after showing the wait toast.
                        val isAbleToCreateFile = mainViewModel.uploadServiceRef.get()?.userCanCreateFile()!!
                        val toast = if (isAbleToCreateFile) {
                            mainViewModel.createNewFile(true)
                            Toast.makeText(this@MainActivity, getString(R.string.new_file_created), Toast.LENGTH_LONG)
                        } else {
                            Toast.makeText(this@MainActivity, "Please wait for previous file to sync.", Toast.LENGTH_LONG)
                        }

                        toast.show()
                        isAbleToCreateFile
                    }
                    else -> false
                }
            }
        })

        // The helper works on the same menu object as the PopupMenu, so it can force icons while
        // items enabled or disabled through menu still apply when it shows.
        val menuHelper = MenuPopupHelper(this, menu!!.menu as MenuBuilder, findViewById(R.id.contextMenuIcon))
        menuHelper.setForceShowIcon(true)
        findViewById<ImageView>(R.id.contextMenuIcon).setOnClickListener {
            // Enabled state is refreshed before each show; if the upload service reference is
            // empty, the item is disabled.
            setNewFileOptionEnabled(mainViewModel.uploadServiceRef.get()?.userCanCreateFile() == true)
            menuHelper.show()
        }
    }

    internal fun setNewFileOptionEnabled(isEnabled: Boolean) {
        val item = menu?.menu?.findItem(R.id.menu_file_new)
        item?.isEnabled = isEnabled
    }

    /**
     * Uses the last fully visible row to choose where to scroll after an insert at positionStart.
     * If no row is fully visible yet, -1, nothing happens. If several rows came in, so
     * positionStart is below itemCount - 1, or the row before the insert was not the last one
     * visible, it scrolls to the end. Example: 3 rows inserted at 7 with itemCount 10 means 7 < 9,
     * so it scrolls to 9. Otherwise, a single row at 9 with row 8 visible, it scrolls to
     * positionStart. Any exception is only logged.
     */
    internal fun scrollToLast(layoutManager: LinearLayoutManager, positionStart: Int, adapter: MainRecyclerViewAdapter) {
        try {
            val last = layoutManager.findLastCompletelyVisibleItemPosition()
            if (last == -1) {  //the view is not visible yet
                return
            } else if (last != -1 && (positionStart < (adapter.itemCount - 1) || last != positionStart - 1)) {
                findViewById<RecyclerView>(R.id.passings_recycler_view).smoothScrollToPosition((adapter.itemCount - 1))
            } else {
                findViewById<RecyclerView>(R.id.passings_recycler_view).smoothScrollToPosition(positionStart)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun showConnectionDialog() {
        val newFragment = ConnectionStatusDialog()
        newFragment.show(supportFragmentManager, "connectionStatusDialog")
    }

    fun showClearDeviceDialog() {
        // Yes clears the device through the view model; No only closes the dialog.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> mainViewModel.clearDevice()
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.clear_device)
        builder.setMessage(R.string.confirmation_message)
        builder.setPositiveButton(R.string.button_yes, dialogClickListener)
        builder.setNegativeButton(R.string.button_no, dialogClickListener).create().show()
    }

    fun showExportDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                // Yes goes through the view model's permission check; the file picker's answer
                // comes back to onActivityResult under NEW_FILE_REQUEST_CODE.
                DialogInterface.BUTTON_POSITIVE -> mainViewModel.exportFileCheckPermission(this)
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Export")
        builder.setMessage(R.string.activity_files_export)
        builder.setPositiveButton(R.string.button_yes, dialogClickListener)
        builder.setNegativeButton(R.string.button_no, dialogClickListener).create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed result is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == ExportHelper.NEW_FILE_REQUEST_CODE && data != null) {
            // Only an export result with a URI continues; it is finished in lifecycleScope, tying
            // its coroutine to this activity's lifetime.
            data.data?.let {
                lifecycleScope.launch {
                    ExportHelper.finishExport(this@MainActivity, it)
                }
            }
        }
    }
}
