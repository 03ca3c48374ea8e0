/*
 * Draws a full-screen splash screen: a cropped background image, a gradient scrim over it, and a
 * column of a tagline, an animated bar and a motto pushed below the center. The bar is decorative:
 * an infinite transition swings its fill fraction back and forth, and it reads no real loading
 * state. Box children stack in declaration order, so each later layer draws over the earlier ones.
 */
package com.lorleren.app.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorleren.app.R
import com.lorleren.app.ui.theme.White

@Composable
fun SplashScreen() {
    // The transition keeps running as long as SplashScreen stays in composition, so the bar never
    // stops moving.
    val infiniteTransition = rememberInfiniteTransition(label = "splash")
    // RepeatMode.Reverse runs 0.18 up to 0.96 in 1800 ms and then back down, so one full cycle
    // takes 3600 ms. Reading the value through a delegate makes this composable recompose on every
    // frame.
    val loadingProgress by infiniteTransition.animateFloat(
        initialValue = 0.18f,
        targetValue = 0.96f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "loadingProgress"
    )

    Box(modifier = Modifier.fillMaxSize()) {
        // The null contentDescription marks the image as decorative for accessibility. Crop fills
        // the whole screen and trims any overflow, so the image keeps its aspect ratio.
        Image(
            painter = painterResource(R.drawable.street_sentinel_splash_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // This scrim is declared after the image, so it draws on top of it. Its stops are
        // translucent at the top and bottom and clear in the middle, which tints the edges while
        // leaving the center untouched.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0x22000000),
                            Color.Transparent,
                            Color(0x24000000),
                            Color(0x55041E3A)
                        )
                    )
                )
        )

        // The system bar insets are applied first and the fixed padding is added inside them, so
        // the content clears both bars plus 28/24 dp.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp, vertical = 24.dp)
        ) {
            // offset moves the centered column 210 dp down only when drawing, so its measured size
            // and centering are unchanged.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .offset(y = 210.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Emergency readiness\non the road and at home",
                    modifier = Modifier.fillMaxWidth(0.92f),
                    color = White.copy(alpha = 0.80f),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(20.dp))

                // This is the track. A 999 dp radius is scaled down to half the 7 dp height, which
                // gives fully rounded ends.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.82f)
                        .height(7.dp)
                        .background(
                            color = White.copy(alpha = 0.18f),
                            shape = RoundedCornerShape(999.dp)
                        )
                ) {
                    // The fill width is a fraction of the track, not of the column. For example,
                    // 0.18 × 0.82 ≈ 15% and 0.96 × 0.82 ≈ 79% of the column width. It grows from
                    // the left edge because Box aligns children to the top start by default.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(loadingProgress)
                            .height(7.dp)
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        Color(0xFF8CD8FF),
                                        White,
                                        Color(0xFFFF8D8D)
                                    )
                                ),
                                shape = RoundedCornerShape(999.dp)
                            )
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // With no width modifier, this text wraps its content and relies on the column's
                // horizontal centering.
                Text(
                    text = "Secure • Ready • Protected",
                    color = White.copy(alpha = 0.78f),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
