package ru.renlanor.app.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.renlanor.app.data.AppState
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.net.LoginRequest

class SettingsViewModel(
    private val appState: AppState,
    private val context: Context
) : ViewModel() {

    private val _ui = MutableStateFlow(SettingsUiState())

    init {
        viewModelScope.launch {
            // session id and api are prepared before the base url is read and before
            // refreshMeInternal runs.
            appState.ensureSessionId(context)
            appState.ensureApi(context)
            val url = appState.baseUrlFlow(context).first()

            // ui updates go through Main, and a stored token marks the user as logged in before
            // refreshMeInternal finishes.
            withContext(Dispatchers.Main) {
                _ui.value = _ui.value.copy(baseUrl = url)

                // если токен уже есть — показываем "вход выполнен"
                if (hasAccessToken()) {
                    _ui.value = _ui.value.copy(isLoggedIn = true, meLine = "Вход выполнен")
                }
            }

            refreshMeInternal()
        }
    }

    fun checkHealth(factory: ApiFactory) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = try {
                val h = factory.getApi().health()
                "Статус: ${h.status}"
            } catch (e: Exception) {
                // http errors get parsed detail; otherwise the message, or toString() when the
                // message is null.
                val detail = if (e is HttpException) parseHttpException(e) else (e.message ?: e.toString())
                "Ошибка: $detail"
            }
            withContext(Dispatchers.Main) {
                _ui.value = _ui.value.copy(status = msg, busy = false)
            }
        }
    }

    fun login(factory: ApiFactory, email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = try {
                val tok = factory.getApi().login(LoginRequest(email, password))
                // tokens are stored first, so refreshMeInternal below runs only after this call
                // has returned.
                appState.setTokensSync(context, tok.access_token, tok.refresh_token, true)
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(
                        isLoggedIn = true,
                        meLine = "Вход выполнен"
                    )
                }
                refreshMeInternal()
                "Готово."
            } catch (e: Exception) {
                val detail = if (e is HttpException) parseHttpException(e) else (e.message ?: e.toString())
                "Ошибка входа: $detail"
            }
            withContext(Dispatchers.Main) {
                // reached on both success and failure, so the password is wiped and busy is
                // cleared whatever the login outcome.
                _ui.value = _ui.value.copy(password = "", status = msg, busy = false)
            }
        }
    }
}
