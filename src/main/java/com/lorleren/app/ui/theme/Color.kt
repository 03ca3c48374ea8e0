/*
 * Fixed ARGB brand colours, consumed by the light colour scheme in LorleRenTheme.
 */
package com.lorleren.app.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryBlue = Color(0xFF0B3C6F)

val EmergencyRed = Color(0xFFD62828)

val White = Color(0xFFFFFFFF)
val BackgroundLight = Color(0xFFF4F6F8)
val AccentBlue = Color(0xFF2E86FF)
