/*
 * Describes an immutable settings-screen state: connection and login fields, auth and busy flags,
 * profile and vehicle data held as strings, the app version and nested local preferences. Every
 * property has a default, so SettingsUiState() needs no arguments.
 */
package ru.renlanor.app.vm

import ru.renlanor.app.BuildConfig

/**
 * The version field defaults to BuildConfig.VERSION_NAME, a value fixed when the app is built.
 */
data class SettingsUiState(
    val baseUrl: String = "",
    val email: String = "",
    val password: String = "",
    val authStatus: String = "Гость",
    val status: String = "",
    val busy: Boolean = false,
    val isAuthed: Boolean = false,

    val profileEmail: String = "",
    val profileFio: String = "",
    val profileTel: String = "",
    val profileRegion: String = "",

    val profileVin: String = "",
    val profileMarkaModel: String = "",
    val profileYear: String = "",
    val profileMileage: String = "",
    val profileKorobka: String = "",

    val version: String = BuildConfig.VERSION_NAME,
    val prefs: SettingsPrefs = SettingsPrefs(),
)

/** Локальные настройки приложения (DataStore); значения по умолчанию — заводские. */
data class SettingsPrefs(
    val absExpected: Boolean = true,
    val absToggleInstalled: Boolean = false,
    val korobka: String = "",
    val vin: String = "",
)
