/*
 * Keeps the login session in one private preferences file: a logged-in flag, a bearer token, the
 * account id and the account's contact and name fields. saveSession writes them all in a single
 * edit, the getters read single fields back with empty strings or -1 as defaults, and logout wipes
 * the file. A separate profile-cache preferences file is cleared when a different account signs in
 * and on logout. isLoggedIn needs both the flag and a non-blank token.
 */
package com.lorleren.app.security

import android.content.Context

import com.lorleren.app.network.CustomerAccount

object LoginSessionStorage {

    private const val PREFS_NAME = "street_sentinel_login_prefs"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_IDENTIFIER = "login_identifier"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_ACCOUNT_ID = "account_id"
    private const val KEY_EMAIL = "account_email"
    private const val KEY_PHONE_NUMBER = "account_phone_number"
    private const val KEY_FIRST_NAME = "account_first_name"
    private const val KEY_LAST_NAME = "account_last_name"

    /**
     * setLoggedIn sets the flag without a token, so after that call alone this still returns
     * false.
     */
    fun isLoggedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isFlagSet = prefs.getBoolean(KEY_LOGGED_IN, false)
        val token = prefs.getString(KEY_TOKEN, "").orEmpty()

        return isFlagSet && token.isNotBlank()
    }

    fun saveSession(context: Context, token: String, account: CustomerAccount?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // -1 stands for "no account", both for a missing stored value and for a null incoming
        // account.
        val previousAccountId = prefs.getInt(KEY_ACCOUNT_ID, -1)
        val incomingAccountId = account?.id ?: -1

        // A different account signed in: drop the previous account's cached profile
        if (previousAccountId > 0 && incomingAccountId > 0 && previousAccountId != incomingAccountId) {
            // The cache is cleared only when both ids are positive and different. For example,
            // previous 7 and incoming 9 clears it, while previous -1 (first login) or a null
            // account keeps it.
            clearLocalProfileCache(context)
        }

        // Uses the email unless it is blank, then the phone number; a null account gives an empty
        // identifier.
        val identifier = account?.displayEmail
            ?.ifBlank { account.displayPhoneNumber }
            ?: ""

        // A null account stores -1 and empty strings. apply writes asynchronously, but later reads
        // in this process already see the new values.
        prefs.edit()
            .putBoolean(KEY_LOGGED_IN, true)
            .putString(KEY_IDENTIFIER, identifier)
            .putString(KEY_TOKEN, token)
            .putInt(KEY_ACCOUNT_ID, incomingAccountId)
            .putString(KEY_EMAIL, account?.displayEmail.orEmpty())
            .putString(KEY_PHONE_NUMBER, account?.displayPhoneNumber.orEmpty())
            .putString(KEY_FIRST_NAME, account?.displayFirstName.orEmpty())
            .putString(KEY_LAST_NAME, account?.displayLastName.orEmpty())
            .apply()
    }

    /**
     * Touches only the flag and the identifier; any stored token and account fields stay as they
     * are.
     */
    fun setLoggedIn(context: Context, identifier: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LOGGED_IN, true)
            .putString(KEY_IDENTIFIER, identifier)
            .apply()
    }

    fun getIdentifier(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_IDENTIFIER, "")
            .orEmpty()
    }

    fun getToken(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, "")
            .orEmpty()
    }

    /**
     * The token is trimmed; a blank token gives null, so callers can leave the header out.
     */
    fun getBearerToken(context: Context): String? {
        val token = getToken(context).trim()
        return if (token.isBlank()) null else "Bearer $token"
    }

    fun getAccountId(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_ACCOUNT_ID, -1)
    }

    fun getAccountEmail(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_EMAIL, "")
            .orEmpty()
    }

    fun getAccountPhoneNumber(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PHONE_NUMBER, "")
            .orEmpty()
    }

    fun getAccountFirstName(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_FIRST_NAME, "")
            .orEmpty()
    }

    fun getAccountLastName(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_NAME, "")
            .orEmpty()
    }

    /**
     * Clears every login key, then the separate profile cache.
     */
    fun logout(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()

        clearLocalProfileCache(context)
    }

    /**
     * Clears the whole "street_sentinel_prefs" file, not just selected keys.
     */
    private fun clearLocalProfileCache(context: Context) {
        context.getSharedPreferences("street_sentinel_prefs", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
