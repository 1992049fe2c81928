package com.j4m.vpn

import android.content.Context

/**
 * The app's stored settings: the sing-box config JSON and this device's account token, in the
 * app's SharedPreferences.
 */
class ConfigStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getConfigJson(): String = prefs.getString(KEY_CONFIG, null).orEmpty()

    fun setConfigJson(json: String) {
        prefs.edit().putString(KEY_CONFIG, json).apply()
    }

    /** Empty until a redeem stores one. */
    var accountToken: String
        get() = prefs.getString(KEY_ACCOUNT_TOKEN, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_ACCOUNT_TOKEN, value).apply()

    /** True once a config is stored. */
    val isConfigured: Boolean
        get() = getConfigJson().isNotBlank()

    companion object {
        private const val PREFS_NAME = "j4m_config"
        private const val KEY_CONFIG = "config_json"
        private const val KEY_ACCOUNT_TOKEN = "account_token"

        /** The editor's template when nothing is stored: a TUN routing everything, sent direct. */
        val DEFAULT_CONFIG = """
            {
              "inbounds": [
                {
                  "type": "tun",
                  "address": ["172.19.0.1/30"],
                  "mtu": 9000,
                  "auto_route": true
                }
              ],
              "outbounds": [
                { "type": "direct" }
              ]
            }
        """.trimIndent()
    }
}
