/*
 * Registers a new account with an email, password and filled-in user and vehicle profile, then
 * marks the settings UI as signed in. Form strings are trimmed and blank ones become null before
 * they go into the request. On success, the returned tokens are saved and the UI flag is set. Only
 * after that is the current user reloaded. Either way, a status message is shown and the busy flag
 * is cleared.
 */
package ru.renlanor.app.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.net.RegisterRequest
import ru.renlanor.app.net.UserProfile
import ru.renlanor.app.net.VehicleProfile

internal suspend fun runRegisterWithProfile(
    model: SettingsViewModel,
    year: String,
    mileage: String,
    vin: String,
    markaModel: String,
    korobka: String,
    fio: String,
    tel: String,
    email: String,
    region: String,
    factory: ApiFactory,
    password: String,
) {
    var msg: String
    // A blank or non-numeric year or mileage becomes null here, e.g. "12 000" gives null, while "
    // 2015 " gives 2015.
    val yearInt = year.trim().toIntOrNull()
    val mileageInt = mileage.trim().toIntOrNull()
    val vehicle = VehicleProfile(
        vin = vin.trim().ifEmpty { null },
        markaModel = markaModel.trim().ifEmpty { null },
        god = yearInt,
        probeg = mileageInt,
        korobka = korobka.trim().ifEmpty { null },
    )
    val profile = UserProfile(
        fio = fio.trim().ifEmpty { null },
        tel = tel.trim().ifEmpty { null },
        email = email,
        region = region.trim().ifEmpty { null },
        vehicle = vehicle,
    )
    try {
        val resp = factory.api.register(RegisterRequest(email = email, password = password, profile = profile))
        // Tokens are stored before isAuthed is set and before refreshMeInternal runs.
        model.appState.setTokensSync(model.context, resp.access_token, resp.refresh_token, true)
        // The UI state is written on the main dispatcher, while the rest of this function may run
        // on the caller's context.
        withContext(Dispatchers.Main) {
            model._ui.value = model._ui.value.copy(isAuthed = true)
        }
        model.refreshMeInternal()
        msg = "Регистрация выполнена."
    } catch (e: Exception) {
        // HTTP errors get their text from the view model's parser; other exceptions fall back to
        // the message, or to toString when the message is null.
        val raw = if (e is HttpException) model.parseHttpException(e) else (e.message ?: e.toString())
        msg = "Ошибка регистрации: $raw"
    }
    // Runs after both success and failure, so busy is always reset.
    withContext(Dispatchers.Main) {
        model._ui.value = model._ui.value.copy(status = msg, busy = false)
    }
}
