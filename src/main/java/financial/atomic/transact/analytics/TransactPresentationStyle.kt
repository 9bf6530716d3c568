/*
 * Defines the reported presentation style and its string value, and maps the config's presentation
 * style onto it.
 */
package financial.atomic.transact.analytics

import financial.atomic.transact.Config

/**
 * Presentation mode: full-screen vs sheet.
 */
enum class TransactPresentationStyle(val value: String) {
    FULL_SCREEN("full_screen"),
    SHEET("sheet"),
    ;

    companion object {
        /** Maps a [Config.PresentationStyle] to its presentation style value. */
        fun of(style: Config.PresentationStyle): TransactPresentationStyle = when (style) {
            Config.PresentationStyle.FULL_SCREEN -> FULL_SCREEN
            Config.PresentationStyle.FORM_SHEET -> SHEET
        }
    }
}
