/*
 * Holds an update manifest read through kotlinx.serialization from snake_case keys; missing
 * release notes and mandatory flag become an empty string and false.
 */
package ru.renlanor.app.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With versionCode 12, availableVersionCode(11) returns 12, while availableVersionCode(12) returns
 * null.
 */
@Serializable
data class AppUpdateManifest(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    @SerialName("apk_relative_path") val apkRelativePath: String,
    @SerialName("release_notes") val releaseNotes: String = "",
    val mandatory: Boolean = false,
) {
    /** Код версии на сервере, если он новее [installedVersionCode]; иначе null. */
    fun availableVersionCode(installedVersionCode: Int): Int? = versionCode.takeIf { it > installedVersionCode }
}
