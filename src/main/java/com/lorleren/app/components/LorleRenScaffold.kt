/*
 * Builds a full-screen branded frame for app screens: a PrimaryBlue surface, a gradient layer, a
 * faint centered logo watermark, and a padded column with an optional title and subtitle above the
 * caller's content. LorleRenScaffold stacks these inside one Box, so the watermark draws first and
 * the column overlays it. The private watermark helper extends BoxScope because it needs the
 * enclosing Box's align. The scrollable flag changes only whether the column scrolls vertically.
 */
package com.lorleren.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorleren.app.R
import com.lorleren.app.ui.theme.AccentBlue
import com.lorleren.app.ui.theme.PrimaryBlue

/**
 * The caller's modifier gets fillMaxSize appended, so the caller's own size or padding settings
 * apply first; content runs inside the column after any title and subtitle.
 */
@Composable
fun LorleRenScaffold(
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    scrollable: Boolean = true,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = PrimaryBlue,
    ) {
        // Box layers the watermark and the content column over a gradient that runs solid
        // PrimaryBlue, then AccentBlue at 0.42 alpha, then back to solid PrimaryBlue, so the top
        // and bottom edges match the Surface color.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            PrimaryBlue.copy(alpha = 1f),
                            AccentBlue.copy(alpha = 0.42f),
                            PrimaryBlue.copy(alpha = 1f),
                        ),
                    ),
                )
                ,
            contentAlignment = Alignment.TopStart,
        ) {
            // The watermark gets no system-bar padding, so it centers on the whole screen rather
            // than on the area between the bars.
            LorleRenWatermark()

            // Insets come before verticalScroll, so the scrolling viewport stays between the
            // status and navigation bars; padding after the scroll applies to the scrolled
            // content, so the 24dp margin moves with it.
            val columnModifier = if (scrollable) {
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp)
            } else {
                // Same insets and margin without scrolling, so content taller than the remaining
                // space cannot be scrolled into view.
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(24.dp)
            }

            Column(
                modifier = columnModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = horizontalAlignment,
            ) {
                // A null, empty or whitespace-only title emits no Text at all; the check also
                // smart-casts title to a non-null String.
                if (!title.isNullOrBlank()) {
                    Text(
                        text = title,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }

                // The 8dp top gap is kept even when no title is shown.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.92f),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }

                // horizontalAlignment affects this content, while the full-width title and
                // subtitle center their own text either way.
                content()
            }
        }
    }
}

@Composable
private fun BoxScope.LorleRenWatermark() {
    // The null contentDescription marks the logo as decorative; Fit scales it to the full width
    // while keeping its aspect ratio.
    Image(
        painter = painterResource(R.drawable.street_sentinel_logo),
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.Center)
            .fillMaxWidth(1f)
            .alpha(0.25f),
        contentScale = ContentScale.Fit,
    )
}
