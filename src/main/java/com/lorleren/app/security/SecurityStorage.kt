/*
 * Keeps a local PIN only as a salted SHA-256 hex digest in private preferences. setPin stores the
 * digest, verifyPin hashes its input the same way and compares the strings, isPinEnabled checks
 * that a digest is present, and clearPin removes it.
 */
package com.lorleren.app.security

import android.content.Context

import java.security.MessageDigest

object SecurityStorage {

    private const val PREFS_NAME = "street_sentinel_security"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val SALT = "StreetSentinelLocalSaltV1"

    fun isPinEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing or blank stored hash counts as no PIN.
        return !prefs.getString(KEY_PIN_HASH, null).isNullOrBlank()
    }

    fun setPin(context: Context, pin: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PIN_HASH, hashPin(pin))
            .apply()
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With no stored hash, every input fails.
        val storedHash = prefs.getString(KEY_PIN_HASH, null) ?: return false
        return storedHash == hashPin(pin)
    }

    fun clearPin(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PIN_HASH)
            .apply()
    }

    /**
     * Hashes the UTF-8 bytes of "salt:pin", giving 32 bytes that become 64 lowercase hex
     * characters. The salt is fixed, so the same PIN always produces the same string.
     */
    private fun hashPin(pin: String): String {
        val input = "$SALT:$pin"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))

        return digest.joinToString("") { byte ->
            "%02x".format(byte)
        }
    }
}
