/*
 * Defines the app's fixed dark palette, text styles and corner shapes, and wraps content in
 * MaterialTheme with them. The top-level colours are public, so screens can use them directly as
 * well as through the scheme. The private dark scheme maps them to Material roles, often reusing
 * one colour for several roles. MiveRoTheme takes nothing but content, so every caller gets the
 * same theme.
 */
package com.mivero.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Background colour; OnPrimary has the same value, so content on primary, tertiary and error uses
 * the background's colour.
 */
val InkBg = Color(0xFF101418)
/**
 * Darkest tone, used in the scheme only as surfaceContainerLowest.
 */
val InkDeep = Color(0xFF0B0E11)

/**
 * Surface tones step up from SurfaceLow to SurfaceColor to SurfaceRaised, and the scheme maps them
 * to surfaceContainerLow, surfaceContainer and surfaceContainerHigh.
 */
val SurfaceColor = Color(0xFF1A2026)
val SurfaceLow = Color(0xFF151A1F)
val SurfaceRaised = Color(0xFF1D242B)

/**
 * Fills outline and outlineVariant, and also serves as surfaceContainerHighest.
 */
val BorderColor = Color(0xFF2A323A)

val TabBarBg = Color(0xFF14191F)

/**
 * Amber primary; PrimaryBright serves as onPrimaryContainer text over the darker PrimaryContainer.
 */
val Primary = Color(0xFFFFB300)
val PrimaryBright = Color(0xFFFFC107)
val PrimaryContainer = Color(0xFF3A2A10)

val OnPrimary = Color(0xFF101418)

/**
 * The green set becomes the scheme's secondary roles, with Live used both as secondary and as
 * onSecondaryContainer.
 */
val Live = Color(0xFF2FD66F)
val LiveContainer = Color(0xFF10351F)
val OnLive = Color(0xFF062E16)

/**
 * The red set fills both the tertiary and the error roles.
 */
val Risk = Color(0xFFFF6B6B)
val RiskContainer = Color(0xFF3A1010)

/**
 * Text shades run from brightest to dimmest; only TextPrimary and TextBody enter the scheme,
 * TextPrimary as onBackground, onSurface and inverseSurface, and TextBody as onSurfaceVariant.
 */
val TextPrimary = Color(0xFFF2F4F6)
val TextBody = Color(0xFFC7CFD8)
val TextMuted = Color(0xFF8A94A0)
val TextDim = Color(0xFF6B7280)

/**
 * Chip colours are not part of the scheme and can only be reached by direct reference.
 */
val MutedChipBg = Color(0xFF2A2A3A)
val MutedChipText = Color(0xFFAAB4C0)

/**
 * The only colour scheme; MiveRoTheme never switches to a light or system-derived scheme.
 */
private val MiveRoColorScheme: ColorScheme = darkColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = PrimaryBright,
    secondary = Live,
    onSecondary = OnLive,
    secondaryContainer = LiveContainer,
    onSecondaryContainer = Live,
    tertiary = Risk,
    onTertiary = OnPrimary,
    tertiaryContainer = RiskContainer,
    onTertiaryContainer = Risk,
    background = InkBg,
    onBackground = TextPrimary,
    surface = SurfaceColor,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceRaised,
    onSurfaceVariant = TextBody,
    inverseSurface = TextPrimary,
    inverseOnSurface = OnPrimary,
    error = Risk,
    onError = OnPrimary,
    errorContainer = RiskContainer,
    onErrorContainer = Risk,
    outline = BorderColor,
    outlineVariant = BorderColor,
    surfaceContainer = SurfaceColor,
    surfaceContainerHigh = SurfaceRaised,
    surfaceContainerHighest = BorderColor,
    surfaceContainerLow = SurfaceLow,
    surfaceContainerLowest = InkDeep
)

/**
 * Only these nine styles are set, and Material's defaults fill the other typography slots; letter
 * spacing is negative on the two largest styles.
 */
val MiveRoTypography = Typography(
    displaySmall = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 32.sp, letterSpacing = (-0.5).sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, letterSpacing = (-0.25).sp),
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 12.sp),
    labelSmall = TextStyle(fontSize = 11.sp, letterSpacing = 0.2.sp)
)

/**
 * Corner radii rise through 4, 8, 12 and 16 dp, then jump to 28 dp for extraLarge.
 */
val MiveRoShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * Applies the fixed scheme, typography and shapes without reading system dark mode or dynamic
 * colour; composables inside content read them through MaterialTheme.
 */
@Composable
fun MiveRoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MiveRoColorScheme,
        typography = MiveRoTypography,
        shapes = MiveRoShapes,
        content = content
    )
}
