/*
 * Hosts the app's screens in R.id.main_container and switches them as each fragment reports
 * through its listener interface: title, then connect guide, then connecting, then dashboard or
 * no-connection, with no-connection able to return to the guide. On create it shows the title
 * screen, observes BluetoothPermission.granted and starts the permission check. A denial shows a
 * dialog that opens this app's settings page and exits, while a grant leads to
 * checkBluetoothEnable, which also runs on every resume and exits when Bluetooth is off. The
 * static instance lets fragments call checkBluetoothEnable while the activity is alive.
 */
package com.dalratix.sc.hpcontroller.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.dalratix.sc.core.headphone.ConnectionManager
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.bluetooth.BluetoothEnable
import com.dalratix.sc.hpcontroller.bluetooth.BluetoothPermission

/**
 * メインアクティビティクラス
 */
class MainActivity : AppCompatActivity(),
    TitleFragment.TitleFragmentListener,
    ConnectGuideFragment.ConnectGuideFragmentListener,
    ConnectingFragment.ConnectingFragmentListener,
    DashboardFragment.DashboardFragmentListener,
    NoConnectionFragment.NoConnectionFragmentListener {

    companion object {
        /**
         * このインスタンスをアプリケーション内で共通で使用するための
         * 一時的な共通インスタンス
         * (onCreateの中でセット onDestroyの中でnullに戻す)
         */
        var instance: MainActivity? = null
            /**
             * The setter is private, so only this class assigns the reference; other code reads it
             * with a safe call because it is null outside onCreate..onDestroy.
             */
            private set
    }

    /**
     * 現在表示中のFragmentのインスタンス
     */
    private var currentFragment: Fragment? = null

    /** Bluetooth権限許可フラグ値が変わった際に実行されるオブザーバ */
    private val bluetoothPermissionObserver = Observer<Boolean> {
        // A null value carries neither grant nor denial, so the observer takes no action.
        if (it == null) {
            return@Observer
        }

        if (it == false ) {
            // The dialog is queued on the main looper, so it is built after the current observer
            // dispatch has returned.
            Handler(Looper.getMainLooper()).post {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.NoAuthority_Message))
                    .setPositiveButton(getString(R.string.NoAuthority_Button_Close)){ dialogInterface: DialogInterface, _: Int->
                        dialogInterface.dismiss()
                        // Opens this app's details page in system settings so the user can grant
                        // the permission by hand.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse( "package:${packageName}"))
                        // The settings screen is started in its own task because the app exits
                        // right after launching it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        exitApp()
                    }
                    .show()
            }
        } else {
            // Permission is held, so the next gate is whether Bluetooth itself is switched on.
            checkBluetoothEnable()
        }
    }

    private class BluetoothOnOffContract : ActivityResultContract<Int, Boolean>() {
        /**
         * The Int input is ignored here, so every launch sends the same enable request.
         */
        override fun createIntent(context: Context, input: Int): Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        /**
         * True only for RESULT_OK; a cancelled or refused request gives false.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }

    /** Bluetooth ON/OFFためのコントラクト */
    private val bluetoothContract = registerForActivityResult(BluetoothOnOffContract()) { result ->
        bluetoothContractCallback?.let { it(result) }
    }

    /** Bluetooth ON/OFFコントラクトのコールバック */
    private var bluetoothContractCallback: ((Boolean)->Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the title fragment is attached, since TitleFragment reaches this activity
        // through instance to run the Bluetooth check.
        instance = this
        setContentView(R.layout.activity_main)
        replaceMainFragment(TitleFragment(), FragmentTransitionAnimation.NONE)

        // Observation starts before the check, so a value the check stores reaches
        // bluetoothPermissionObserver.
        BluetoothPermission.granted.observe(this, bluetoothPermissionObserver)
        BluetoothPermission.check(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BluetoothPermission.granted.removeObserver(bluetoothPermissionObserver)
        // Drops the device set passed in by onFinishConnectingFragment when the activity ends.
        ConnectionManager.clearDevices()
        instance = null
    }

    override fun onResume() {
        super.onResume()
        // Re-checks on every return to the foreground, so Bluetooth switched off while away closes
        // the app; before permission is granted this does nothing.
        checkBluetoothEnable()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Bluetooth権限の要求結果
        if (requestCode == BluetoothPermission.permissions_request) {
            // BluetoothPermission updates granted from these arrays, which in turn triggers
            // bluetoothPermissionObserver.
            BluetoothPermission.applyPermissionsResult(permissions, grantResults)
        }
    }

    /**
     * Bluetoothが有効かを確認する。
     * 無効であった場合はアプリを終了する。
     * 確認結果はcallbackに渡される。
     */
    fun checkBluetoothEnable(callback: ((Boolean)->Unit)? = null) {
        // Without permission neither the check nor the callback runs, so callers get no answer at
        // all in that case.
        if (BluetoothPermission.isGranted) {
            BluetoothEnable.check {
                // The callback runs before exitApp, so a caller still sees false before the
                // process is killed.
                callback?.invoke(it)
                if (!it) {
                    // メッセージは出さない。
                    exitApp()
                }
            }
        }
    }

    /**
     * Bluetooth IntentのAuthorize要求
     *
     *  @param id インテント発行時の、要求IDを指定する
     *  @param callback 結果を受け取るコールバック メインスレッドで受け取る。
     */
    fun requestBluetoothEnable(id: Int, callback: (Boolean)->Unit) {
        // Only one callback is held; a second request before the first result arrives replaces it,
        // and the result goes to the newer caller.
        bluetoothContractCallback = callback
        bluetoothContract.launch(id)
    }

    /**
     * R.id.main_containerのFragmentを置き換える。
     * @param fragment 追加するFragmentのインスタンス
     * @param transType 画面遷移するアニメーションタイプ
     */
    private fun replaceMainFragment(fragment: Fragment, transType: FragmentTransitionAnimation = FragmentTransitionAnimation.NONE) {
        // Starting a fragment transaction on a destroyed activity would fail, so late listener
        // calls are dropped.
        if (isDestroyed) {
            return // Activityが閉じているのであれば、処理しない
        }

        val transaction = supportFragmentManager.beginTransaction()
        // Each screen is pushed on the back stack, but onBackPressed is empty, so the back key
        // never pops it.
        transaction.addToBackStack(null)
        transaction.setTransitionAnimation(transType)
        transaction.replace(R.id.main_container, fragment)
        currentFragment = fragment
        // The commit runs asynchronously, so the new fragment is attached on a later main-thread
        // pass.
        transaction.commit()
    }

    override fun onFinishTitleFragment() {
        replaceMainFragment(ConnectGuideFragment(), FragmentTransitionAnimation.NEXT)
    }

    override fun onFinishConnectGuideFragment(flag: FragmentTransitionAction) {
        when (flag) {
            // Only a forward result advances; any other action leaves the guide screen shown.
            FragmentTransitionAction.FORWORD -> {
                replaceMainFragment(ConnectingFragment(), FragmentTransitionAnimation.NEXT)
            } else -> {
                // 戻るの処理がないので、何もしない。
            }
        }
    }

    override fun onFinishConnectingFragment(devices: Set<HeadphoneController>) {
        ConnectionManager.setDevices(devices)
        // The dashboard is shown only when ConnectionManager reports at least one target device
        // after setDevices; otherwise the no-connection screen follows.
        if (ConnectionManager.targetDevices.isNotEmpty())  {
            replaceMainFragment(DashboardFragment(), FragmentTransitionAnimation.NONE)
        } else {
            replaceMainFragment(NoConnectionFragment(), FragmentTransitionAnimation.NEXT)
        }
    }

    override fun onFinishDashboardFragment() {
        // Leaving the dashboard always leads to the no-connection screen, without animation.
        replaceMainFragment(NoConnectionFragment(), FragmentTransitionAnimation.NONE)
    }

    override fun onFinishNoConnectionFragment(flag: FragmentTransitionAction) {
        when (flag) {
            FragmentTransitionAction.BACK -> {
                // Going back from the failure screen reopens the connect guide with the back
                // animation.
                replaceMainFragment(ConnectGuideFragment(), FragmentTransitionAnimation.BACK)
            } else -> {
                // 何もしない。
            }
        }
    }

    @Suppress("DEPRECATION")
    internal fun exitApp() {
        // The order matters: finish this screen, send the task to the background, remove it from
        // recents, then kill the process so static state such as instance is also gone.
        finish() // この初期画面を終了させる。

        // backgroundに落として、Appを一度切り離す
        moveTaskToBack(true)
        finishAndRemoveTask()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     *  Backボタンのキーを押下しても何もしない
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }
}
