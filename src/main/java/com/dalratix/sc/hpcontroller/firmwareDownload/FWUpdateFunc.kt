/*
 * Shared firmware-update helpers: two enums, two process-wide flags held in this singleton, and
 * functions that store an enum's name in a new Bundle as a fragment's arguments.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.os.Bundle

import androidx.fragment.app.Fragment

// ファームウェア更新用機能

object FWUpdateFunc {
    /** DeviceType(ヘッドホン 入力可能なバッテリーレベルの種類） */
    enum class DeviceType {
        SmartPhone, HeadPhone, None
    }

    /** ファームウェアアップデート設定ファイルの種別 */
    enum class FWUpdateType {
        LeftIndependence, RightIndependence, NONE
    }

    /**
     * ファームウェアアップデート中フラグ
     * */
    var fwUpdatingFrag = false

    /**
     * 通知フラグ
     * */
    var fwNotify = true

    /**
     * Fragmentの引数にFWUpdateTypeを渡す
     * @param fragment 引数を設定するフラグメント
     * @param type 引数の中身
     */
    fun setFragmentBundle(fragment: Fragment, type: FWUpdateType): Fragment {
        // Each branch yields the constant's own name, so the result equals type.name and can be
        // read back with FWUpdateType.valueOf.
        val typeText = when (type) {
            FWUpdateType.LeftIndependence -> FWUpdateType.LeftIndependence.name
            FWUpdateType.RightIndependence -> FWUpdateType.RightIndependence.name
            FWUpdateType.NONE -> FWUpdateType.NONE.name
        }

        val bundle = Bundle()
        bundle.putString("TYPE", typeText)

        // Assigning a fresh Bundle replaces any arguments the fragment already had; the same
        // fragment is returned so calls can be chained.
        fragment.arguments = bundle

        return fragment
    }

    /**
     * Fragmentの引数にDeviceTypeを渡す
     * @param fragment 引数を設定するフラグメント
     * @param deviceType 引数の中身
     */
    fun setFragmentBundleDeviceName(fragment: Fragment, deviceType: DeviceType): Fragment {
        // Same pattern as setFragmentBundle, under the key "BATTERY", and it also discards earlier
        // arguments.
        val bundle = Bundle()
        bundle.putString("BATTERY", deviceType.name) // type.name => ""を付けずに文字列を抜き出す(name属性)
        fragment.arguments = bundle

        return fragment
    }

}
