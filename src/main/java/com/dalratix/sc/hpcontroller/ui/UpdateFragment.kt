/*
 * Base class for the firmware-update screens. It holds the shared update info and listener, looks
 * up model-specific images, and sends every navigation request through action(). While the
 * fragment is paused, a request is stored in pendingAction, only the latest is kept, and it is
 * replayed on the next onResume. Otherwise the request is posted to the main looper, where
 * cleanup() runs first and then the requested step. Subclasses override setup() and cleanup() to
 * start and stop their own work, and Retry calls setup() on the retry-point fragment.
 */
package com.dalratix.sc.hpcontroller.ui

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment

import com.dalratix.sc.core.headphone.ConnectionManager
import com.dalratix.sc.hpcontroller.headphone.modelAppearances

/*
ファームウェアアップデートフローの親フラグメント
 */
abstract class UpdateFragment(protected val updateInfo: FwUpdateInfo, protected val fragmentListener: UpdateFragmentListener): Fragment() {
    /**
     * Starts as true, so an action requested before the first onResume is put off until then.
     */
    var paused = true
        private set

    /**
     * Looks the image up by device name. If the model's map has exactly one entry, it is used
     * whatever the channel; otherwise the target channel's entry is used, which may be missing. An
     * unknown device name gives null, and the three getters below follow the same rule.
     */
    val modelImage: Int?
        get() {
            modelAppearances[updateInfo.targetHeadphone.deviceName]?.let {
                return if (it.fwUpdateModelImage.count() == 1) {
                    it.fwUpdateModelImage.values.first()
                } else {
                    it.fwUpdateModelImage[updateInfo.targetChannel]
                }
            }
            return null
        }

    // デバイス(バッテリ残量少ないスマホ、端末)表示画像
    val lowBattImage: Int?
        get() {
            modelAppearances[updateInfo.targetHeadphone.deviceName]?.let {
                return if (it.fwUpdateLowBattImage.count() == 1) {
                    it.fwUpdateLowBattImage.values.first()
                } else {
                    it.fwUpdateLowBattImage[updateInfo.targetChannel]
                }
            }
            return null
        }

    // アップデート失敗画面表示画像
    val failedImage: Int?
        get() {
            modelAppearances[updateInfo.targetHeadphone.deviceName]?.let {
                return if (it.fwUpdateFailedImage.count() == 1) {
                    it.fwUpdateFailedImage.values.first()
                } else {
                    it.fwUpdateFailedImage[updateInfo.targetChannel]
                }
            }
            return null
        }

    // アップデート成功画面表示画像
    val succeededImage: Int?
        get() {
            modelAppearances[updateInfo.targetHeadphone.deviceName]?.let {
                return if (it.fwUpdateSucceededImage.count() == 1) {
                    it.fwUpdateSucceededImage.values.first()
                } else {
                    it.fwUpdateSucceededImage[updateInfo.targetChannel]
                }
            }
            return null
        }

    override fun onResume() {
        super.onResume()
        paused = false
        // Replays the action that was put off; pendingAction is cleared inside the posted block,
        // not here.
        pendingAction?.let {
            action(it.first, it.second)
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    protected fun close() {
        action(ActionType.Close)
    }

    protected fun retry() {
        action(ActionType.Retry)
    }

    protected fun showNext(next: UpdateFragment) {
        action(ActionType.ShowNext, next)
    }

    protected fun showLowBattery(type: LowBatteryDeviceType) {
        action(ActionType.ShowNext, UpdateLowBatteryFragment(type, updateInfo,fragmentListener))
    }

    protected fun showError(stage: UInt, code: UInt) {
        action(ActionType.ShowNext, UpdateFailedFragment(stage, code,updateInfo,fragmentListener))
    }

    /**
     * Holds at most one request that was put off; a later request made while paused overwrites it.
     */
    private var pendingAction: Pair<ActionType, Any?>? = null

    private fun action(type: ActionType, param: Any? = null) {
        if (paused) {
            this.pendingAction = Pair(type, param)
        } else {
            // Posting runs the transition after the current callback returns. pendingAction is
            // reset only when the posted block runs.
            Handler(Looper.getMainLooper()).post {
                // cleanup runs before every transition, so a subclass's timers stop even when a
                // ShowNext param is not an UpdateFragment.
                cleanup()
                when(type) {
                    ActionType.ShowNext -> {
                        (param as? UpdateFragment)?.let {
                            // Only a param that is an UpdateFragment is shown; any other param is
                            // ignored after cleanup.
                            pushSubFragment(it, FragmentTransitionAnimation.NEXT)
                        }
                    }
                    ActionType.Retry -> {
                        updateInfo.retryPoint?.let {
                            // The retry point is given the headphone object this fragment
                            // currently holds before its sub-fragments are popped and its setup
                            // runs again.
                            it.updateInfo.targetHeadphone = updateInfo.targetHeadphone
                            it.popSubFragments()
                            it.setup()
                        }
                    }
                    ActionType.Close -> {
                        // Close sets the device set to just the target headphone before telling
                        // the listener the flow is over.
                        ConnectionManager.setDevices(setOf(updateInfo.targetHeadphone))
                        fragmentListener.onFinishUpdateFragment(updateInfo)
                    }
                }
                this.pendingAction = null
            }
        }
    }

    /**
     * Hooks with empty defaults. action calls cleanup before every transition, and setup is called
     * only by Retry, on the retry-point fragment.
     */
    protected open fun cleanup() {}
    protected open fun setup() {}

    enum class ActionType {
        ShowNext,
        Retry,
        Close
    }

    interface UpdateFragmentListener {
        fun onFinishUpdateFragment(updateInfo: FwUpdateInfo)
    }
}
