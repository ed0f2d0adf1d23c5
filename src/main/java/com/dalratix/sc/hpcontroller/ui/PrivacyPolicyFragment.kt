/*
 * Shows the privacy policy agreement screen and reports completion to its host activity. onAttach
 * requires the host to implement the listener and keeps it until onDetach. onViewCreated logs the
 * screen view, fills the texts and wires the controls. The agree button stays disabled until the
 * policy-change box is checked; pressing it saves the agreed app version and the analytics choice,
 * then notifies the listener.
 */
package com.dalratix.sc.hpcontroller.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dalratix.sc.core.firebase.AnalyticsController
import com.dalratix.sc.core_support.AppVersion
import com.dalratix.sc.hpcontroller.AppAnalyticsController
import com.dalratix.sc.hpcontroller.Preferences
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

/**
 * プライバシーポリシー画面フラグメント。
 */
class PrivacyPolicyFragment : Fragment() {
    /** プライバシーポリシー画面フラグメントのイベントリスナ */
    interface PrivacyPolicyFragmentListener {
        /** プライバシーポリシー同意操作完了の応答先 */
        fun onFinishPrivacyPolicyFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 画面表示の指標を外部統計ツールに送信
        AppAnalyticsController.putShowPrivacyPolicyAgreement()

        // ファームウェア接続モード
        view.findViewById<TextView>(R.id.fwServerModeText).apply {
            text = FirmwareServerInfo.modeText
            // INVISIBLE rather than GONE, so an empty mode text still keeps its space in the
            // layout.
            visibility = if (text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        }

        // 定型文
        @Suppress("SetTextI18n")
        requireView().findViewById<TextView>(R.id.policyDocument).apply {
            // The seven policy strings are joined with single newlines into one text.
            text = getString(R.string.PrivacyPolicy_Document1) + "\n" +
                    getString(R.string.PrivacyPolicy_Document2) + "\n" +
                    getString(R.string.PrivacyPolicy_Document3) + "\n" +
                    getString(R.string.PrivacyPolicy_Document4) + "\n" +
                    getString(R.string.PrivacyPolicy_Document5) + "\n" +
                    getString(R.string.PrivacyPolicy_Document6) + "\n" +
                    getString(R.string.PrivacyPolicy_Document7)
        }

        // プライバシーポリシー表示リンク
        requireView().findViewById<Button>(R.id.policyLinkButton).apply {
            // The button's own label text is parsed as the address to open, so that label must be
            // a URL.
            setOnClickListener {
                // 文書表示画面へ移動
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text as String)))
            }
        }

        // プライバシーポリシー変更同意チェックボックス
        requireView().findViewById<CheckBox>(R.id.agreePolicyChangeCheckBox).apply {
            // Inside apply, isChecked is this box's current state, so the agree button follows
            // every toggle.
            setOnCheckedChangeListener { _, _ ->
                requireView().findViewById<Button>(R.id.agreeButton).isEnabled = isChecked
            }
        }

        // 外部統計情報提供同意チェックボックス
        requireView().findViewById<CheckBox>(R.id.agreeSendUserInfoCheckBox).apply {
            // A preference that was never set (null) shows as unchecked.
            isChecked = Preferences.isFirebaseAnalyticsOptedIn() ?: false
        }

        // 同意ボタン
        requireView().findViewById<Button>(R.id.agreeButton).apply {
            // Starts from the box's state at creation, because the listener reacts only to later
            // changes.
            isEnabled = requireView().findViewById<CheckBox>(R.id.agreePolicyChangeCheckBox).isChecked
            // Order matters: the agreed version and opt-in are saved first, optedIn is then read
            // back from preferences with null as false, and the listener is notified last so it
            // sees the saved state.
            setOnClickListener {
                // プライバシーポリシーに関する情報を設定ファイルに保存
                Preferences.setAgreedPrivacyPolicyAppVersion(AppVersion())
                // 外部アナリティクス初期設定を保存
                Preferences.setFirebaseAnalyticsOptedIn(requireView().findViewById<CheckBox>(R.id.agreeSendUserInfoCheckBox).isChecked)
                // 外部アナリティクス初期設定値を反映
                AnalyticsController.optedIn = Preferences.isFirebaseAnalyticsOptedIn() ?: false
                // フラグメント完了応答先に同意完了を通知
                fragmentListener?.onFinishPrivacyPolicyFragment()
            }
        }
    }

    @Suppress("SENSELESS_NULL_IN_WHEN")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is PrivacyPolicyFragmentListener -> {
                fragmentListener = context
            }
            else -> {
                // A host without the listener interface fails here at attach time, not later when
                // agree is pressed.
                throw RuntimeException("$context must implement PrivacyPolicyFragmentListener")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        fragmentListener = null
    }

    /**
     * Set in onAttach and cleared in onDetach; a click after detach finds null and notifies no
     * one.
     */
    private var fragmentListener: PrivacyPolicyFragmentListener? = null
}
