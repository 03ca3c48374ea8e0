/*
 * Keeps one chosen alert tone URI in private SharedPreferences and turns it back into a playable
 * Uri or a display label. A blank or missing value means the bundled foghorn raw resource, so
 * saving null and clearing both send callers back to the default. A label is found by trying the
 * ringtone title first, then the content provider display name, then a fixed fallback.
 */
package com.lorleren.app.settings

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.provider.OpenableColumns
import com.lorleren.app.R

object AlertToneStorage {
    private const val PREFS_NAME = "street_sentinel_alert_tones"
    private const val KEY_SELECTED_ALERT_TONE_URI = "selected_alert_tone_uri"

    fun saveSelectedAlertToneUri(context: Context, uri: Uri?) {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A null uri is stored as an empty string rather than removed; the getters treat blank and
        // absent alike.
        preferences.edit()
            .putString(KEY_SELECTED_ALERT_TONE_URI, uri?.toString().orEmpty())
            .apply()
    }

    fun getSelectedAlertToneUri(context: Context): Uri {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedUri = preferences.getString(KEY_SELECTED_ALERT_TONE_URI, "").orEmpty().trim()

        // A saved value is parsed as is, with no check that it still resolves to readable audio.
        return if (savedUri.isBlank()) {
            getDefaultLorleRenToneUri(context)
        } else {
            Uri.parse(savedUri)
        }
    }

    fun getSelectedAlertToneLabel(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedUri = preferences.getString(KEY_SELECTED_ALERT_TONE_URI, "").orEmpty().trim()

        if (savedUri.isBlank()) {
            // Matches the raw resource that getDefaultLorleRenToneUri points at.
            return "Street Sentinel Foghorn"
        }

        val uri = Uri.parse(savedUri)

        // Any exception from getRingtone or getTitle becomes an empty title, so the lookup falls
        // through to the display-name query.
        val ringtoneTitle = runCatching {
            RingtoneManager.getRingtone(context.applicationContext, uri)?.getTitle(context.applicationContext)
        }.getOrNull().orEmpty().trim()

        if (ringtoneTitle.isNotBlank()) {
            return ringtoneTitle
        }

        val displayName = runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the provider lacks the column, which also
                    // yields null.
                    if (index >= 0) cursor.getString(index) else null
                } else {
                    null
                }
            }
        }.getOrNull().orEmpty().trim()

        return when {
            displayName.isNotBlank() -> displayName
            else -> "Selected phone audio"
        }
    }

    fun clearSelectedAlertTone(context: Context) {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        preferences.edit()
            .remove(KEY_SELECTED_ALERT_TONE_URI)
            .apply()
    }

    fun getDefaultLorleRenToneUri(context: Context): Uri {
        // The raw resource id, not its name, forms the last path segment.
        return Uri.parse(
            "android.resource://${context.packageName}/${R.raw.street_sentinel_foghorn}"
        )
    }
}
