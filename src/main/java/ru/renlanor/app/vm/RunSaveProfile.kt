/*
 * Sends the edited profile from the settings state to the server under the current auth header. A
 * 401 response triggers a single token refresh and a retry. Profile and vehicle strings are
 * trimmed, and blank ones become null, the same way as during registration. Every outcome is
 * reported as one status message, which is written back together with busy = false on the main
 * dispatcher.
 */
package ru.renlanor.app.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.net.UserProfile
import ru.renlanor.app.net.VehicleProfile

internal suspend fun runSaveProfile(
    state: SettingsUiState,
    model: SettingsViewModel,
    factory: ApiFactory,
) {
    val vehicle = VehicleProfile(
        vin = state.profileVin.trim().ifEmpty { null },
        markaModel = state.profileMarkaModel.trim().ifEmpty { null },
        god = state.profileYear.trim().toIntOrNull(),
        probeg = state.profileMileage.trim().toIntOrNull(),
        korobka = state.profileKorobka.trim().ifEmpty { null },
    )
    val profile = UserProfile(
        fio = state.profileFio.trim().ifEmpty { null },
        tel = state.profileTel.trim().ifEmpty { null },
        email = state.profileEmail.trim().ifEmpty { null },
        region = state.profileRegion.trim().ifEmpty { null },
        vehicle = vehicle,
    )
    // Starts as the success text, and each failure branch below replaces it.
    var msg = "Профиль сохранён."
    try {
        val header = model.authHeader()
        // With no auth header, no request is made and the user is asked to sign in.
        if (header == null) {
            msg = "Войдите в аккаунт."
        } else {
            try {
                factory.api.updateProfile(header, profile)
            } catch (e: HttpException) {
                // On 401 try a token refresh once and repeat the request
                if (e.code() == 401 && model.refreshIfNeeded()) {
                    // The header is read again so that the retry uses the token produced by the
                    // refresh.
                    val header2 = model.authHeader()
                    if (header2 != null) {
                        factory.api.updateProfile(header2, profile)
                    } else {
                        // After a refresh that left no header, the stored tokens are removed so
                        // the app is treated as signed out.
                        model.appState.clearTokensSync(model.context)
                        msg = "Сессия истекла. Войдите снова."
                    }
                } else {
                    // Any other HTTP error, or a 401 whose refresh failed, is passed to the outer
                    // catch and becomes the error message there.
                    throw e
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions from the retried request also end up here, since the inner catch does not
        // guard the second updateProfile call.
        msg = "Ошибка: ${if (e is HttpException) model.parseHttpException(e) else (e.message ?: e.toString())}"
    }
    // busy is cleared on every path, including errors.
    withContext(Dispatchers.Main) {
        model._ui.value = model._ui.value.copy(status = msg, busy = false)
    }
}
