/*
 * Shows the screen reached when no headphone is connected, with a manual button and a back button
 * that reports BACK to the host. The host must implement NoConnectionFragmentListener, since
 * onAttach throws otherwise. While the fragment is resumed, a main-thread runnable pulses the
 * question mark image and reposts itself, and onPause removes it. The firmware server mode label
 * is shown only when it has text.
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
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

class NoConnectionFragment: Fragment() {

    /**
     * 接続失敗画面において戻るボタンを押すと外部に対して結果を受け渡すリスナー
     */
    interface NoConnectionFragmentListener {
        /**
         * The shown fragment only ever passes BACK.
         */
        fun onFinishNoConnectionFragment(flag: FragmentTransitionAction)
    }

    private var fragmentListener: NoConnectionFragmentListener? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * The runnable reposts itself after each pulse, so it keeps running until onPause removes it
     * from the handler.
     */
    private val runnable = object : Runnable {
        private fun runScale(view: ImageView) {
            // Grows the image from half size to full size around its centre.
            val scale = ScaleAnimation(
                0.5f, 1.0f, 0.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )
            // A 1000 ms pulse reposted every 1500 ms leaves 500 ms at normal size between pulses.
            scale.duration = 1000
            scale.repeatCount = 0
            scale.fillAfter = false
            view.startAnimation(scale)
        }

        override fun run() {
            // requireView is safe to call here only because the runnable is posted solely between
            // onResume and onPause, while the view exists.
            val img = requireView().findViewById<ImageView>(R.id.QuestionMark)
            runScale(img)
            handler.postDelayed(this, 1500)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_no_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layout = requireView().findViewById<ConstraintLayout>(R.id.layout)
        // Pushes the content below the status bar by the height getStatusBarHeight returns.
        layout.setPadding(0, getStatusBarHeight(this), 0, 0)

        // Firmware Server Info
        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText

        // An empty mode text hides the label; INVISIBLE keeps the space it takes in the layout.
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility = if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) View.VISIBLE else View.INVISIBLE

        requireView().findViewById<Button>(R.id.manFailButton).setOnClickListener {
            Application.showUserManual()
        }
        requireView().findViewById<Button>(R.id.retFailButton).setOnClickListener {
            // After onDetach the listener is null, so a late click is ignored.
            fragmentListener?.let {
                it.onFinishNoConnectionFragment(FragmentTransitionAction.BACK)
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting activity must implement the listener; attaching to any other context fails
        // at once.
        if (context !is NoConnectionFragmentListener) {
            throw RuntimeException("$context must implement NoConnectionFragmentListener")
        }
        fragmentListener = context
    }

    override fun onDetach() {
        super.onDetach()
        fragmentListener = null
    }

    override fun onResume() {
        super.onResume()

        // Starts the first pulse right away; later pulses come from the runnable's own repost.
        handler.post(runnable)
    }

    override fun onPause() {
        super.onPause()

        handler.removeCallbacks(runnable)
    }

}
