/*
 * Builds the dialog offering an available update with three choices: never notify, later and now.
 * Each button only forwards the choice, with this dialog, to the listener given at construction,
 * so dismissing it is up to the listener.
 */
package com.dalratix.sc.hpcontroller.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.dalratix.sc.hpcontroller.R

class UpdateNotificationAlert(private val listener: UpdateNotificationListener): DialogFragment() {

    interface UpdateNotificationListener {
        fun onSelectUpdateNeverNotify(dlg: DialogFragment)
        fun onSelectUpdateLater(dlg: DialogFragment)
        fun onSelectUpdateNow(dlg: DialogFragment)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Needs the fragment to be attached to an activity, whose inflater and context build the
        // dialog; otherwise it throws IllegalStateException.
        return activity?.let {
            val rootView = it.layoutInflater.inflate(R.layout.alert_update_available, null)
            rootView?.findViewById<Button>(R.id.updateNeverNotifyButton)?.setOnClickListener { listener.onSelectUpdateNeverNotify(this) }
            rootView?.findViewById<Button>(R.id.updateLaterButton)?.setOnClickListener { listener.onSelectUpdateLater(this) }
            rootView?.findViewById<Button>(R.id.updateNowButton)?.setOnClickListener { listener.onSelectUpdateNow(this) }
            AlertDialog.Builder(it).setView(rootView).create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
