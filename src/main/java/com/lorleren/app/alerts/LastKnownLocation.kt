package com.lorleren.app.alerts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Returns the newest cached fix from GPS or network. It never requests a fresh fix, so the result
 * may be stale or null.
 */
internal fun getBestLastKnownLocation(context: Context): Location? {
    val hasFine = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    val hasCoarse = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    // Either fine or coarse permission is enough. With coarse only, the result can be less
    // accurate.
    if (!hasFine && !hasCoarse) {
        return null
    }

    val locationManager = context.getSystemService(
        Context.LOCATION_SERVICE
    ) as? LocationManager ?: return null

    val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER
    )

    val locations = providers.mapNotNull { provider ->
        runCatching {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.getLastKnownLocation(provider)
            } else {
                null
            }
        }.getOrNull()
    }

    // The newest fix wins by timestamp, not by accuracy. If both providers give nothing, the
    // result is null.
    return locations.maxByOrNull { location -> location.time }
}
