/*
 * Immutable value for one schedule block, where place may be null.
 */
package ru.renlanor.app.ui.screens

internal data class DemoBlock(
    val dayIndex: Int,
    val startMin: Int,
    val endMin: Int,
    val title: String,
    val place: String?,
    val kind: String,
    val demo: Boolean
)
