/*
 * Shows the connection guide screen and tells the host activity, which has to implement
 * ConnectGuideFragmentListener, when the user moves on. While the fragment is resumed, a ring icon
 * pulses: onResume posts a runnable that alternates a fade in and a fade out every second on the
 * main looper, and onPause removes it. The screen also shows the firmware server mode text when
 * there is one and opens the user manual on request.
 */
package com.dalratix.sc.hpcontroller.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

//----------------------------------------------------------
// 機能：「ガイド」画面（最初画面）を描画／操作するためのクラス
// 備考：
//----------------------------------------------------------

class ConnectGuideFragment : Fragment()
{
    interface ConnectGuideFragmentListener
    {
        fun onFinishConnectGuideFragment(flag: FragmentTransitionAction)
    }

    /**
     * Pulse phase: false means the next run fades in. It is not reset on pause, so a resumed pulse
     * continues with the other phase.
     */
    var mode = false
    private val handler = Handler(Looper.getMainLooper())
    private val runnable = object : Runnable {
        // Each fade lasts 900 ms, inside the 1000 ms repeat, and fillAfter holds the icon at the
        // final alpha until the next fade starts from the other end.
        fun fadeIn(view: ImageView) {
            AlphaAnimation(0.2f, 1.0f).apply {
                duration = 900
                fillAfter = true
                view.startAnimation(this)
            }
        }

        fun fadeOut(view: ImageView) {
            AlphaAnimation(1.0f, 0.2f).apply {
                duration = 900
                fillAfter = true
                view.startAnimation(this)
            }
        }

        override fun run() {
            // requireView has a view to return here because the runnable runs only between
            // onResume and onPause.
            if (!mode) fadeIn(requireView().findViewById(R.id.ringIcon)) else fadeOut(requireView().findViewById(R.id.ringIcon))
            mode = !mode
            // Reschedules itself, so the loop stops only when onPause removes it; a fade that has
            // already started still finishes.
            handler.postDelayed(this, 1000)
        }
    }

    //----------------------------------------------------------
    // 機能：「ガイド」画面を描画する。
    // 備考：
    //----------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_connect_guide, container, false)
    }

    //----------------------------------------------------------
    // 機能：メンバーオブジェクトを初期化する。
    // 備考：
    //----------------------------------------------------------
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Pads the top by the height that getStatusBarHeight returns.
        requireView().findViewById<ConstraintLayout>(R.id.layout).setPadding(0, getStatusBarHeight(this), 0, 0)
        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        // The label is visible only when FirmwareServerInfo.modeText is non-empty; INVISIBLE keeps
        // its space.
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility = if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.length > 0) View.VISIBLE else View.INVISIBLE

        requireView().findViewById<Button>(R.id.next3Button).setOnClickListener {
            // The listener is null after onDetach, so a click at that point does nothing.
            fragmentListener?.onFinishConnectGuideFragment(FragmentTransitionAction.FORWORD)
        }

        requireView().findViewById<Button>(R.id.manButton).setOnClickListener {
            Application.showUserManual()
        }
    }

    //----------------------------------------------------------
    // 機能：FragmentにContext（親アクティビティ）を紐付けする。
    // 備考：
    //----------------------------------------------------------
    override fun onAttach(context: Context)
    {
        super.onAttach(context)

        try {
            fragmentListener = context as ConnectGuideFragmentListener
        }
        catch (clsCastException: ClassCastException) {
            //
            // 例外です。
            // このFragmentは親アクティビティでインターフェースが実装されている前提で処理しているので、
            // クラスキャスト例外が発生するということは、中身はまったく違うものであるということ。
            // さすがにこれは上位のエラーハンドラーで止めさせます。
            //
            throw RuntimeException(context.toString() + " must implement ConnectGuideFragmentListener")
        }
    }

    //----------------------------------------------------------
    // 機能：該当FragmentがContextから切り離された際に呼ばれる。
    // 備考：
    //----------------------------------------------------------
    override fun onDetach()
    {
        super.onDetach()

        fragmentListener = null
    }

    //----------------------------------------------------------
    // 機能：該当Fragmentが破棄際に呼ばれる。
    // 備考：
    //----------------------------------------------------------
    override fun onDestroy() {
        super.onDestroy()
    }

    //----------------------------------------------------------
    // 機能：該当Fragmentがレジューム時に呼ばれる。
    // 備考：
    //----------------------------------------------------------
    override fun onResume() {
        super.onResume()

        // Starts the pulse right away; onPause removes the runnable, so the next resume does not
        // add a second loop.
        handler.post(runnable)
    }

    //----------------------------------------------------------
    // 機能：該当Fragmentがポーズ時に呼ばれる。
    // 備考：
    //----------------------------------------------------------
    override fun onPause() {
        super.onPause()

        handler.removeCallbacks(runnable)
    }

    /**
     * Set in onAttach and cleared in onDetach; null outside that window.
     */
    private var fragmentListener: ConnectGuideFragmentListener? = null
}
