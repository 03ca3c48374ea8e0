/*
 * Wraps content in MaterialTheme using one light colour scheme built from the brand colours and
 * the shared Typography. The composable chooses no other scheme, so the same palette applies
 * whatever the system setting.
 */
package com.lorleren.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColorScheme = lightColorScheme(
    primary = PrimaryBlue,
    onPrimary = White,
    secondary = AccentBlue,
    background = BackgroundLight,
    onBackground = PrimaryBlue,
    surface = White,
    onSurface = PrimaryBlue,
    error = EmergencyRed,
)

@Composable
fun LorleRenTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content
    )
}
