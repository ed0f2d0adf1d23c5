/*
 * Persists three settings in a private SharedPreferences file: declined firmware versions per
 * model, the app version whose privacy policy was agreed, and the analytics opt-in choice.
 * Declined versions are stored as one JSON string that maps model name to version text. Changing
 * one entry therefore reads the whole map, updates it and writes it back. Every write uses commit,
 * so each write finishes synchronously.
 */
package com.dalratix.sc.hpcontroller

import android.content.Context
import com.google.gson.Gson
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core_support.AppVersion

class Preferences {
    companion object {
        private const val DECLINE_FW_VERSIONS = "DECLINE_FW_VERSIONS"

        /**
         * The companion is initialised on first access and needs Application.onCreate to have run
         * by then.
         */
        private val context = Application.getInstance()
        private val preferences = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )

        private fun getDeclineFWVersions(): MutableMap<String, FirmwareVersion> {
            val map = mutableMapOf<String, FirmwareVersion>()

            (preferences.all[DECLINE_FW_VERSIONS] as? String)?.let { preference ->
                val strMap: Map<String, String> = Gson().fromJson(
                    preference,
                    DeclineFwVersionsTypeToken().type
                )
                // Entries whose text versionFromDecimalString cannot parse are dropped, so a bad
                // value reads the same as having no declined version.
                strMap.forEach {
                    FirmwareVersion.versionFromDecimalString(it.value)?.let { ver ->
                        map[it.key] = ver
                    }
                }
            }

            return map
        }

        private fun setDeclineFWVersions(value: Map<String, FirmwareVersion>) {
            val map = mutableMapOf<String, String>()
            value.forEach {
                map[it.key] = it.value.toString()
            }
            val editor = preferences.edit()
            // An empty map removes the key instead of storing "{}", so a later read still returns
            // an empty map.
            if (map.isEmpty()) {
                editor.remove(DECLINE_FW_VERSIONS)
            } else {
                editor.putString(DECLINE_FW_VERSIONS, Gson().toJson(map))
            }
            editor.commit()
        }

        fun getDeclineFwVersion(modelName: String): FirmwareVersion? {
            return getDeclineFWVersions()[modelName]
        }

        fun setDeclineFwVersion(version: FirmwareVersion, modelName: String) {
            // Replaces any earlier declined version for this model and keeps the other models'
            // entries.
            val map = getDeclineFWVersions()
            map[modelName] = version
            setDeclineFWVersions(map)
        }

        fun clearDeclineFwVersion() {
            setDeclineFWVersions(mapOf())
        }

        private const val AGREE_PRIVACY_POLICY_APP_VERSION = "AGREE_PRIVACY_POLICY_APP_VERSION"

        fun getAgreedPrivacyPolicyAppVersion(): AppVersion? {
            // Returns null when the key is missing or not a string. Stored text is parsed as it
            // is, so the result can have isValid false.
            return (preferences.all[AGREE_PRIVACY_POLICY_APP_VERSION] as? String)?.let {
                AppVersion(it)
            }
        }

        fun setAgreedPrivacyPolicyAppVersion(value: AppVersion?) {
            val editor = preferences.edit()
            // toString never returns null, so this branch is taken only when value itself is null.
            if (value?.toString() == null) {
                editor.remove(AGREE_PRIVACY_POLICY_APP_VERSION)
            } else {
                editor.putString(AGREE_PRIVACY_POLICY_APP_VERSION, value.toString())
            }
            editor.commit()
        }

        private const val FIREBASE_ANALYTICS_OPTED_IN = "FIREBASE_ANALYTICS_OPTED_IN"

        /**
         * Null until the user has made a choice.
         */
        fun isFirebaseAnalyticsOptedIn(): Boolean? {
            // The as? cast gives null both when no choice has been saved and when the key holds a
            // non-Boolean value.
            return preferences.all[FIREBASE_ANALYTICS_OPTED_IN] as? Boolean
        }

        fun setFirebaseAnalyticsOptedIn(value: Boolean) {
            val editor = preferences.edit()
            editor.putBoolean(FIREBASE_ANALYTICS_OPTED_IN, value)
            editor.commit()
        }
    }
}
