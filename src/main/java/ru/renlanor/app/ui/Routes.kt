/*
 * Route string constants for the chat, settings and diagnostics destinations.
 */
package ru.renlanor.app.ui

object Routes {
    const val Chat = "chat"
    const val Settings = "settings"
    const val Diagnostics = "diagnostics"
}
