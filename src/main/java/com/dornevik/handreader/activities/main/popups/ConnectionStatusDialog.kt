/*
 * Shows a dialog with four connection rows (internet, CCNet, CCNet registration, timing and
 * scoring) that stay live while it is open. The dialog view is inflated first, and then a
 * coroutine collects the watcher's status flow. Each emission re-renders every row's icon and text
 * from whether the emitted collection contains the matching ConnectionStatus. The close button
 * cancels that collection before dismissing.
 */
package com.dornevik.handreader.activities.main.popups

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import com.dornevik.handreader.R
import com.dornevik.handreader.data.models.ConnectionStatus
import com.dornevik.handreader.utils.ConnectionStatusWatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class ConnectionStatusDialog: DialogFragment() {

    /**
     * This is assigned in onCreateDialog before setupView starts collecting, so the collector can
     * always read it.
     */
    lateinit var dialogView: View

    /**
     * This is a lazy Koin injection, resolved the first time the collector touches it.
     */
    private val connectionStatusWatcher by inject<ConnectionStatusWatcher>()

    /**
     * Holds the collector so the close button can stop it; lifecycleScope also cancels it when the
     * fragment is destroyed.
     */
    private var statusJob: Job? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        AlertDialog.Builder(requireActivity()).run {
            val inflater = requireActivity().layoutInflater
            // Inflated with a null parent because an AlertDialog's view has none yet, so root
            // layout params are not applied.
            dialogView = inflater.inflate(R.layout.connection_status_dialog, null)

            // Must follow the inflate, because the collector reads dialogView.
            setupView()

            setView(dialogView)

            // Cancels collection first so no emission redraws rows while the dialog is being
            // dismissed.
            setNegativeButton("close") { dialog, _ ->
                statusJob?.cancel()
                dialog.dismiss()
            }

            // This return leaves onCreateDialog itself, not just the run block.
            return create()
        }
    }

    private fun setupView() {
        // Keep the status rows in sync with the watcher until the dialog is closed
        statusJob = lifecycleScope.launch {
            connectionStatusWatcher.statusFlow.collect {
                // If the root is not a ViewGroup, the emission is skipped and the rows keep their
                // last state.
                val container = dialogView as? ViewGroup ?: return@collect
                // Animates all four row updates below as one transition.
                TransitionManager.beginDelayedTransition(container)

                // For example, an emission holding only InternetConnected and CCNET shows checks
                // on those two rows and warnings on the other two.
                updateInternetStatus(container, it.contains(ConnectionStatus.InternetConnected))
                updateCcnetStatus(container, it.contains(ConnectionStatus.CCNET))
                updateRegistrationStatus(container, it.contains(ConnectionStatus.DeviceIsRegisteredInCcnet))
                updateTsStatus(container, it.contains(ConnectionStatus.TS))
            }
        }
    }

    /**
     * Views are looked up with ?. on every call, so a missing id leaves that row unchanged.
     */
    private fun updateTsStatus(view: ViewGroup, hasConnection: Boolean) {
        if(hasConnection) {
            view.findViewById<ImageView>(R.id.timingAndScoringIcon)?.setImageResource(R.drawable.check)
            view.findViewById<TextView>(R.id.timingAndScoringStatus)?.text = getString(R.string.connected)
        } else {
            view.findViewById<ImageView>(R.id.timingAndScoringIcon)?.setImageResource(R.drawable.warning)
            view.findViewById<TextView>(R.id.timingAndScoringStatus)?.text = getString(R.string.no_connection)
        }
    }

    private fun updateRegistrationStatus(view: ViewGroup, hasRegistration: Boolean) {
        if(hasRegistration) {
            view.findViewById<ImageView>(R.id.ccNetRegistrationIcon)?.setImageResource(R.drawable.check)
            view.findViewById<TextView>(R.id.ccNetRegistrationStatus)?.text = getString(R.string.registered)
        } else {
            view.findViewById<ImageView>(R.id.ccNetRegistrationIcon)?.setImageResource(R.drawable.warning)
            view.findViewById<TextView>(R.id.ccNetRegistrationStatus)?.text = getString(R.string.not_registered)
        }
    }

    private fun updateCcnetStatus(view: ViewGroup, hasConnection: Boolean) {
        if(hasConnection) {
            view.findViewById<ImageView>(R.id.ccNetIcon)?.setImageResource(R.drawable.check)
            view.findViewById<TextView>(R.id.ccNetStatus)?.text = getString(R.string.connected)
        } else {
            view.findViewById<ImageView>(R.id.ccNetIcon)?.setImageResource(R.drawable.warning)
            view.findViewById<TextView>(R.id.ccNetStatus)?.text = getString(R.string.no_connection)
        }
    }

    /**
     * Unlike the other rows, the negative text here is "offline" rather than "no connection".
     */
    private fun updateInternetStatus(view: ViewGroup, hasInternet: Boolean) {
        if(hasInternet) {
            view.findViewById<ImageView>(R.id.internetIcon)?.setImageResource(R.drawable.check)
            view.findViewById<TextView>(R.id.internetStatus)?.text = getString(R.string.connected)
        } else {
            view.findViewById<ImageView>(R.id.internetIcon)?.setImageResource(R.drawable.warning)
            view.findViewById<TextView>(R.id.internetStatus)?.text = getString(R.string.offline)
        }
    }
}
