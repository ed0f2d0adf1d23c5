/*
 * Shows the splash screen and moves on once Bluetooth permission is granted and Bluetooth is on.
 * The fragment observes BluetoothPermission.granted for the life of its view. On a grant it asks
 * MainActivity.instance to check Bluetooth, and a positive result calls launchNextIfNeed. That
 * method schedules the listener call at most once per view, timed so the splash lasts about 4000
 * ms from creation but waits at least 1000 ms. On each resume the image spins once.
 */
package com.dalratix.sc.hpcontroller.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.bluetooth.BluetoothPermission
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

/**
 * タイトルページを表示するFragmentクラス
 */
class TitleFragment : Fragment() {

    /**
     * タイトル画面終了時に外部へ結果を受け取る
     * (ついては、TitleFragmentをホストするActivityはこのリスナーを実装し、外部から画面遷移する。)
     */
    interface TitleFragmentListener {
        fun onFinishTitleFragment()
    }

    private var fragmentListener: TitleFragmentListener? = null

    /**
     * Target splash length measured from fragment creation.
     */
    private val SPLASH_DURATION_MSEC_STD = 4000L
    /**
     * Minimum wait before leaving, even when the target length has already passed.
     */
    private val SPLASH_DURATION_MSEC_SHORT = 1000L

    /**
     * Taken when the fragment object is constructed, not when its view appears.
     */
    private val createdTimeMills = System.currentTimeMillis()
    private var launchNext = false
    private val handler = Handler(Looper.getMainLooper())

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is TitleFragmentListener) {
            throw RuntimeException("$context must implement TitleFragmentListener")
        }
        fragmentListener = context
    }

    override fun onDetach() {
        super.onDetach()
        fragmentListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reset for each new view, so a recreated view can schedule the transition again.
        launchNext = false
        // LiveData delivers its current value when the view becomes active, so a grant stored
        // before this point still starts the check.
        BluetoothPermission.granted.observe(viewLifecycleOwner, bluetoothPermissionObserver)
        return inflater.inflate(R.layout.fragment_title, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        BluetoothPermission.granted.removeObserver(bluetoothPermissionObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Firmware Server Info
        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText

        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility = if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()

        // Restarts the spin on every resume; onPause clears it.
        val img = requireView().findViewById<ImageView>(R.id.top_working)
        startRotate(img)
    }

    override fun onPause() {
        super.onPause()

        val img = requireView().findViewById<ImageView>(R.id.top_working)
        img.clearAnimation()
    }

    private fun startRotate(img: ImageView) {
        val rotate = RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        // A single 360 degree turn in 1000 ms with no repeat.
        rotate.duration = 1000

        img.startAnimation(rotate)
    }

    internal fun launchNextIfNeed() {
        // Repeated grants or Bluetooth checks schedule the transition only once per view.
        if (launchNext) return

        launchNext = true
        // Worked example: created at t and called at t+1500 gives 4000-1500 = 2500 ms; called at
        // t+3500 gives 500 ms, raised to 1000 ms.
        val splashDuration = (createdTimeMills + SPLASH_DURATION_MSEC_STD - System.currentTimeMillis()).coerceAtLeast(SPLASH_DURATION_MSEC_SHORT)
        handler.postDelayed({
            // After onDetach the listener is null, so the delayed call is skipped.
            fragmentListener?.onFinishTitleFragment()
        }, splashDuration)
    }

    private val bluetoothPermissionObserver = Observer<Boolean> {
        // A false value is ignored here; MainActivity's own observer handles denial.
        if (it) {
            MainActivity.instance?.checkBluetoothEnable { result: Boolean ->
                if (result) {
                    // A false result needs no handling here, since checkBluetoothEnable exits the
                    // app in that case.
                    launchNextIfNeed()
                }
            }
        }
    }
}
