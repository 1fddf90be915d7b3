package ru.renlanor.app.vm

/**
 * Defaults describe a signed-out guest: isAuthed false, authStatus "Гость", and empty strings for
 * every unset field.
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
    val profileKorobka: String = ""
)
