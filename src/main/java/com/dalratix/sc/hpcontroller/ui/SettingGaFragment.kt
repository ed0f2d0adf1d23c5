/*
 * Settings screen for the analytics opt-in, given an optional listener. The checkbox writes the
 * preference on every toggle. The close button copies the stored preference into
 * AnalyticsController and reports BACK. If neither the constructor listener nor the activity
 * implements the interface, the safe call skips the notification.
 */
package com.dalratix.sc.hpcontroller.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.dalratix.sc.core.firebase.AnalyticsController
import com.dalratix.sc.hpcontroller.AppAnalyticsController
import com.dalratix.sc.hpcontroller.Preferences
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

/**
 * Google Analyticsに関する設定画面フラグメント。
 */
class SettingGaFragment(private val fragmentListener: SettingGaFragmentListener? = null) : Fragment() {
    /** Google Analyticsに関する設定画面フラグメントのイベントリスナ */
    interface SettingGaFragmentListener {
        /** Google Analyticsに関する設定画面フラグメント完了通知 */
        fun onFinishSettingGaFragment(flag: FragmentTransitionAction)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting_ga, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 画面表示の指標を外部統計ツールに送信
        AppAnalyticsController.putShowSettingGoogleAnalytics()

        // 上部ステータスバーの高さ分パディングを取る
        requireView().findViewById<ConstraintLayout>(R.id.layout).apply {
            // Top padding is set to getStatusBarHeight's value for this fragment so content sits
            // below the status bar; the other sides are zero.
            setPadding(0, getStatusBarHeight(this@SettingGaFragment), 0, 0)
        }

        // ファームウェア接続モード
        view.findViewById<TextView>(R.id.fwServerModeText).apply {
            text = FirmwareServerInfo.modeText
            // Hidden with INVISIBLE when the mode text is empty, keeping its layout space.
            visibility = if (text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        }

        // 閉じるボタン
        requireView().findViewById<Button>(R.id.closeButton).setOnClickListener {
            // 外部統計機能への設定を反映
            Preferences.isFirebaseAnalyticsOptedIn()?.also {
                // Runs only for a non-null preference; null leaves optedIn unchanged instead of
                // forcing false.
                AnalyticsController.optedIn = it
            }
            // フラグメント完了応答先に設定画面完了を通知 (restored by the system, the activity is the listener)
            (fragmentListener ?: activity as? SettingGaFragmentListener)?.onFinishSettingGaFragment(FragmentTransitionAction.BACK)
        }

        // 定型文
        requireView().findViewById<TextView>(R.id.policyDocument).apply {
            @Suppress("SetTextI18n")
            text =
                getString(R.string.PrivacyPolicy_Document1) + "\n" +
                        getString(R.string.PrivacyPolicy_Document2) + "\n" +
                        getString(R.string.PrivacyPolicy_Document3) + "\n" +
                        getString(R.string.PrivacyPolicy_Document4) + "\n" +
                        getString(R.string.PrivacyPolicy_Document5) + "\n" +
                        getString(R.string.PrivacyPolicy_Document6) + "\n" +
                        getString(R.string.PrivacyPolicy_Document7)
        }

        // 外部統計情報提供同意チェックボックス
        requireView().findViewById<CheckBox>(R.id.agreeSendUserInfoCheckBox).apply {
            // A preference that was never set (null) shows as unchecked.
            isChecked = Preferences.isFirebaseAnalyticsOptedIn() ?: false
            // Registered after isChecked is set, so loading the stored value writes nothing back;
            // each later toggle saves at once, though analytics only picks it up when close is
            // pressed.
            setOnCheckedChangeListener { _, _ ->
                // 外部アナリティクス初期設定を保存
                Preferences.setFirebaseAnalyticsOptedIn(requireView().findViewById<CheckBox>(R.id.agreeSendUserInfoCheckBox).isChecked)
            }
        }

    }
}
