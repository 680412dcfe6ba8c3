/*
 * Reads and writes two string entries in one private SharedPreferences file. Every call reopens
 * the file by name through prefs, and writes use apply, which saves in the background and returns
 * at once.
 */
package com.evnobex.chat

import android.content.Context

/**
 * The saved login id and display name, kept in the app's "evnobex_prefs" file beside the
 * notification flag that MainActivity stores there.
 */
object SharedPreferencesHelper {
    private const val PREFS_NAME = "evnobex_prefs"
    private const val KEY_LOGIN_ID = "login_id"
    private const val KEY_USER_NAME = "user_name"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when no id was ever saved or after clearLoginId.
     */
    fun getLoginId(context: Context): String? = prefs(context).getString(KEY_LOGIN_ID, null)

    fun saveLoginId(context: Context, id: String) {
        prefs(context).edit().putString(KEY_LOGIN_ID, id).apply()
    }

    /**
     * Removes only the login id; the saved user name stays.
     */
    fun clearLoginId(context: Context) {
        prefs(context).edit().remove(KEY_LOGIN_ID).apply()
    }

    fun getUserName(context: Context): String? = prefs(context).getString(KEY_USER_NAME, null)

    fun saveUserName(context: Context, name: String) {
        prefs(context).edit().putString(KEY_USER_NAME, name).apply()
    }
}
