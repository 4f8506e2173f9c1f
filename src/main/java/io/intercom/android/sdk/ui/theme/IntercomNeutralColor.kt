package io.intercom.android.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Intercom's neutral palette: container and border colors.
 */
data class IntercomNeutralColor(
    val container: Color,
    val containerAlt: Color,
    val containerEmphasis: Color,
    val border: Color,
    val borderEmphasis: Color,
)
