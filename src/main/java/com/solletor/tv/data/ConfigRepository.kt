/*
 * Stores a SiteConfig as one Gson JSON string in private shared preferences, falling back to the
 * default config when nothing is stored or parsing throws.
 */
package com.solletor.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class ConfigRepository(context: Context) {
    companion object { private const val KEY_CONFIG = "site_config_json" }
    private val prefs: SharedPreferences = context.getSharedPreferences("site_config", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getConfig(): SiteConfig {
        val json = prefs.getString(KEY_CONFIG, null) ?: return SiteConfig.default()
        return try { gson.fromJson(json, SiteConfig::class.java) } catch (e: Exception) { SiteConfig.default() }
    }

    fun saveConfig(config: SiteConfig) {
        // apply writes to disk in the background, but a getConfig call right after already sees
        // the new string in memory.
        prefs.edit().putString(KEY_CONFIG, gson.toJson(config)).apply()
    }

    fun restoreDefault() {
        saveConfig(SiteConfig.default())
    }
}
