/*
 * Shows a waiting screen while a ConnectionBuilder searches for headphones, then hands the
 * connected set to the host activity. The connector is built once Bluetooth permission is granted
 * and Bluetooth is reported enabled. The permission observer lives from onCreateView to
 * onDestroyView. The ring animation runnable is posted in onResume and removed in onPause, so it
 * only ticks between those calls. Results reach the host through the listener captured in
 * onAttach.
 */
package com.dalratix.sc.hpcontroller.ui

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.dalratix.sc.core.headphone.ConnectionBuilder
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.bluetooth.BluetoothPermission
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

class ConnectingFragment : Fragment(), ConnectionBuilder.ConnectionBuilderDelegate {
    
    /**
     * Implemented by the host context; receives the set of headphones reported through
     * connectedDevices.
     */
    fun interface ConnectingFragmentListener {
        fun onFinishConnectingFragment(devices: Set<HeadphoneController>)
    }
    
    private var fragmentListener: ConnectingFragmentListener? = null
    
    /**
     * Main-looper handler used only for the delayed hand-off in connectedDevices.
     */
    private val uiActionHandler = Handler(Looper.getMainLooper())
    /**
     * Animation phase flipped on every tick of runnable; false means ring1 fades out and ring2
     * fades in on the next tick.
     */
    var mode = false
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * Created at most once by the permission observer; its null check keeps repeated true
     * emissions from building a second connector.
     */
    var connector: ConnectionBuilder? = null
    
    override fun askForConnectToDevice(device: BluetoothDevice): Boolean {
        return super.askForConnectToDevice(device)
    }
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        BluetoothPermission.granted.observe(viewLifecycleOwner, bluetoothPermissionObserver)
        return inflater.inflate(R.layout.fragment_connecting, container, false)
    }
    
    private val bluetoothPermissionObserver = Observer<Boolean> { granted: Boolean ->
        if (granted) {
            MainActivity.instance?.checkBluetoothEnable { btEnable: Boolean ->
                if(btEnable && connector == null) {
                    connector = ConnectionBuilder(this)
                }
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        BluetoothPermission.granted.removeObserver(bluetoothPermissionObserver)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val paddingTop = getStatusBarHeight(this)
        val layout = requireView().findViewById<ConstraintLayout>(R.id.layout)
        layout.setPadding(0,paddingTop, 0, 0)
        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        // The server mode label is shown only when modeText is non-empty; INVISIBLE keeps its
        // layout space reserved.
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility =
            if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
    
        MainActivity.instance?.checkBluetoothEnable()
        
    }
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ConnectingFragmentListener; any other context fails at attach
        // time with a RuntimeException.
        fragmentListener = if (context is ConnectingFragmentListener) context
        else throw RuntimeException("$context must implement ConnectingFragmentListener")
    }
    
    override fun onDetach() {
        super.onDetach()
        // Cleared so that a delayed connectedDevices post arriving after detach finds no listener
        // and does nothing.
        fragmentListener = null
    }
    
    override fun onResume() {
        super.onResume()
        handler.post(runnable)
    }
    
    override fun onPause() {
        super.onPause()
        // Stopping the loop here matters because run calls requireView, which throws once the
        // fragment has no view.
        handler.removeCallbacks(runnable)
    }
    
    /**
     * Animation loop: each tick spins the top icon, cross-fades the two rings, then reposts itself
     * 1100 ms later until onPause removes it.
     */
    private val runnable = object :  Runnable {
        
        private fun rotate(view: ImageView) {
            val rotateAnimation = RotateAnimation(
                0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            rotateAnimation.duration = 900 //Duration per rotation in milliseconds
            // A repeatCount of 1 plays the 900 ms spin twice, so one tick's spin lasts 1800 ms,
            // longer than the 1100 ms tick interval.
            rotateAnimation.repeatCount = 1
            view.startAnimation(rotateAnimation)
        }
        
        private fun fadein(view: ImageView) {
            val fadein = AlphaAnimation(0.2f, 1.0f)
            fadein.duration = 500
            fadein.fillAfter = true
            view.startAnimation(fadein)
        }
        
        private fun fadeout(view: ImageView) {
            val fadeout = AlphaAnimation(1.0f, 0.2f)
            fadeout.duration = 500
            fadeout.fillAfter = true
            view.startAnimation(fadeout)
        }
        
        override fun run() {
            val view = requireView().findViewById<ImageView>(R.id.top_working)
            rotate(view)
            
            // Example: with mode false, ring1 dims from 1.0 to 0.2 and ring2 brightens from 0.2 to
            // 1.0; mode then becomes true, so the next tick reverses them.
            if (!mode) {
                fadeout(requireView().findViewById(R.id.connect_ring1))
                fadein(requireView().findViewById(R.id.connect_ring2))
            }
            else {
                fadein(requireView().findViewById(R.id.connect_ring1))
                fadeout(requireView().findViewById(R.id.connect_ring2))
            }
            mode = !mode
            handler.postDelayed(this, 1100)
        }
        
    }
    
    override fun connectedDevices(headphones: Set<HeadphoneController>) {
        // Waits one second on the main looper, so the listener runs on the main thread; a listener
        // cleared by onDetach is skipped.
        uiActionHandler.postDelayed({
            fragmentListener?.onFinishConnectingFragment(headphones)
        }, 1000)
    }
    
    
}
