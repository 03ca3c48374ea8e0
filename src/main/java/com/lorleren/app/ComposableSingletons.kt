package com.lorleren.app

import androidx.compose.runtime.Composable
import com.lorleren.app.screens.SplashScreen
import com.lorleren.app.ui.theme.LorleRenTheme

/**
 * Holds composable lambdas as single shared instances, so each use passes the same object instead
 * of building a new one.
 */
internal object ComposableSingletons {
    // Splash screen content
    internal val splashScreen: @Composable () -> Unit = {
        SplashScreen()
    }

    // Splash screen wrapped in the app theme
    internal val themedSplashScreen: @Composable () -> Unit = {
        LorleRenTheme(splashScreen)
    }
}
