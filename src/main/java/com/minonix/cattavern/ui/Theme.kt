/*
 * Supplies the app's Material 3 theme. It picks one of two fixed color schemes by dark mode, tints
 * the hosting activity's status bar to that scheme's background, then wraps the content in
 * MaterialTheme with default typography.
 */
package com.minonix.cattavern.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFFFB74D),
    onPrimary = Color(0xFF1A1A2E),
    primaryContainer = Color(0xFF2D2410),
    onPrimaryContainer = Color(0xFFFFD966),
    secondary = Color(0xFFFF6B6B),
    tertiary = Color(0xFF6BCB77),
    background = Color(0xFF0F0F1A),
    surface = Color(0xFF1A1A2E),
    onSurface = Color(0xFFE0E0E0),
    surfaceVariant = Color(0xFF252539),
    onSurfaceVariant = Color(0xFFB0B0B8),
    outline = Color(0xFF444460)
)

/**
 * Sets no primaryContainer or onPrimaryContainer, so those keep lightColorScheme's defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFFFF9800),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFFEF5350),
    tertiary = Color(0xFF66BB6A),
    background = Color(0xFFFAFAFA),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1A2E),
    surfaceVariant = Color(0xFFF5F5F5),
    onSurfaceVariant = Color(0xFF666666),
    outline = Color(0xFFE0E0E0)
)

@Composable
fun CatTavernTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme follows the system setting unless the caller passes a value.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current
    // Skipped in layout previews, which have no real window.
    if (!view.isInEditMode) {
        // Tint the status bar to match the theme background
        val window = (view.context as? Activity)?.window
        // The safe cast gives null when the view's context is not itself an Activity, so tinting
        // is skipped instead of throwing.
        if (window != null) {
            // Runs during composition, so it is set again on each recomposition of the theme.
            window.statusBarColor = colorScheme.background.toArgb()
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(),
        content = content
    )
}
