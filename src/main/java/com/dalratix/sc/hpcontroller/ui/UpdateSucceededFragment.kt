/*
 * Final screen of a successful firmware update. It shows the server mode label when one is set,
 * the success image supplied by the UpdateFragment base, and a close button.
 */
package com.dalratix.sc.hpcontroller.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

class UpdateSucceededFragment(updateInfo: FwUpdateInfo, fragmentListener: UpdateFragment.UpdateFragmentListener): UpdateFragment(updateInfo, fragmentListener) {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_succeeded, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        // When FirmwareServerInfo.modeText is empty the label is hidden but still takes up its
        // layout space.
        view.findViewById<TextView>(R.id.fwServerModeText).visibility =  if (view.findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) View.VISIBLE else View.INVISIBLE

        // When succeededImage is null, the image from the layout stays unchanged.
        succeededImage?.let { view.findViewById<ImageView>(R.id.messageImage).setImageResource(it) }

        // Closing goes through the base class close().
        view.findViewById<Button>(R.id.closeButton).setOnClickListener { close() }
    }
}
