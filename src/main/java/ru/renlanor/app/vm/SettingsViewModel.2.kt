package ru.renlanor.app.vm

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import retrofit2.HttpException

import org.json.JSONArray
import org.json.JSONObject

import ru.renlanor.app.data.AppState
import ru.renlanor.app.net.LoginRequest
import ru.renlanor.app.net.MeResponse
import ru.renlanor.app.net.ProfileRequest
import ru.renlanor.app.net.RefreshRequest
import ru.renlanor.app.net.RegisterRequest

class SettingsViewModel(
    private val appState: AppState,
    private val context: Context,
) : ViewModel() {
    private val _ui = MutableStateFlow(SettingsUiState())
    val ui: StateFlow<SettingsUiState> = _ui.asStateFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Reads the stored base URL once rather than observing it, so later changes to the
            // store do not reach the form. A blank stored value falls back to the default.
            val base = appState.baseUrlFlow(context).first().ifBlank { appState.defaultBaseUrl }
            withContext(Dispatchers.Main) {
                _ui.value = _ui.value.copy(baseUrl = base)
            }
        }
    }

    fun setBaseUrl(url: String) {
        _ui.value = _ui.value.copy(baseUrl = url)
    }

    fun setEmail(v: String) {
        _ui.value = _ui.value.copy(email = v)
    }

    fun setPassword(v: String) {
        _ui.value = _ui.value.copy(password = v)
    }

    fun setProfileFio(v: String) {
        _ui.value = _ui.value.copy(fio = v)
    }

    fun setProfileTel(v: String) {
        _ui.value = _ui.value.copy(tel = v)
    }

    fun setProfileRegion(v: String) {
        _ui.value = _ui.value.copy(region = v)
    }

    fun setProfileVin(v: String) {
        _ui.value = _ui.value.copy(vin = v)
    }

    fun setProfileMarkaModel(v: String) {
        _ui.value = _ui.value.copy(markaModel = v)
    }

    fun setProfileYear(v: String) {
        _ui.value = _ui.value.copy(year = v)
    }

    fun setProfileMileage(v: String) {
        _ui.value = _ui.value.copy(mileage = v)
    }

    fun setProfileKorobka(v: String) {
        _ui.value = _ui.value.copy(korobka = v)
    }

    fun save() {
        appState.setBaseUrl(context, _ui.value.baseUrl)
        _ui.value = _ui.value.copy(message = "Сохранено.")
    }

    private suspend fun authHeader(): String? =
        appState.accessTokenFlow(context).first().trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }
    private suspend fun hasAccessToken(): Boolean = authHeader() != null

    /**
     * Returns false when there is no API, no stored refresh token, or the refresh call throws for
     * any reason. Stored tokens change only on success.
     */
    private suspend fun refreshIfNeeded(): Boolean {
        val f = appState.apiFactory ?: return false
        val rt = appState.refreshTokenFlow(context).first().trim()
        if (rt.isEmpty()) return false
        return try {
            val resp = f.api.refresh(RefreshRequest(rt))
            // Both tokens from the response replace the stored pair, so a rotated refresh token is
            // kept for the next refresh.
            appState.setTokensSync(context, resp.access_token, resp.refresh_token)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun clearProfileUi(base: SettingsUiState): SettingsUiState {
        return base.copy(
            loaded = false,
            profileEmail = "",
            fio = "",
            tel = "",
            region = "",
            vin = "",
            markaModel = "",
            year = "",
            mileage = "",
            korobka = "",
        )
    }

    private fun applyMeToState(base: SettingsUiState, me: MeResponse): SettingsUiState {
        val profile = me.profile
        val vehicle = profile?.vehicle
        return base.copy(
            title = "Вход: ${me.email}",
            loaded = true,
            profileEmail = me.email,
            fio = profile?.fio ?: "",
            tel = profile?.tel ?: "",
            region = profile?.region ?: "",
            vin = vehicle?.vin ?: "",
            markaModel = vehicle?.markaModel ?: "",
            year = vehicle?.god?.toString() ?: "",
            mileage = vehicle?.probeg?.toString() ?: "",
            korobka = vehicle?.korobka ?: "",
        )
    }

    private fun parseHttpException(e: HttpException): String {
        // The error body is read once. If it is missing or cannot be read, the HTTP status message
        // is used instead.
        val body = try {
            e.response()?.errorBody()?.string()
        } catch (_: Exception) {
            null
        } ?: return e.message()
        return try {
            val json = JSONObject(body)
            // A string "detail" is returned as it is. An array is joined with "; ", taking "msg"
            // from objects that have it, so [{"msg":"a"},{"msg":"b"}] gives "a; b". Any other
            // shape, or a body that is not JSON, gives the raw body.
            when (val d = json.opt("detail")) {
                is String -> d
                is JSONArray -> buildString {
                    for (i in 0 until d.length()) {
                        val item = d.get(i)
                        val msg = if (item is JSONObject && item.has("msg")) {
                            item.getString("msg")
                        } else {
                            item.toString()
                        }
                        append(msg)
                        if (i < d.length() - 1) append("; ")
                    }
                }
                else -> body
            }
        } catch (_: Exception) {
            body
        }
    }

    private suspend fun refreshMeInternal() {
        val f = appState.apiFactory
        if (f == null) {
            withContext(Dispatchers.Main) {
                _ui.value = clearProfileUi(_ui.value.copy(title = "Гость"))
            }
            return
        }
        // With no API or no stored token, the screen shows a guest with an empty profile, and no
        // request is made.
        var header = authHeader()
        if (header == null) {
            withContext(Dispatchers.Main) {
                _ui.value = clearProfileUi(_ui.value.copy(title = "Гость"))
            }
            return
        }
        try {
            val me = f.api.me(header)
            withContext(Dispatchers.Main) {
                val base = _ui.value.copy(message = "")
                _ui.value = applyMeToState(base, me)
            }
            return
        } catch (e: HttpException) {
            // On 401 refresh the tokens once and retry; if that is impossible, drop the stored tokens.
            if (e.code() == 401 && refreshIfNeeded()) {
                header = authHeader()
                if (header != null) {
                    try {
                        val me2 = f.api.me(header)
                        withContext(Dispatchers.Main) {
                            val base = _ui.value.copy(message = "")
                            _ui.value = applyMeToState(base, me2)
                        }
                    } catch (ex: Exception) {
                        notifyProfileLoadFailed(ex)
                    }
                } else {
                    // The refresh succeeded but left an empty access token, so the session is
                    // treated as ended.
                    appState.clearTokensSync(context)
                    withContext(Dispatchers.Main) {
                        _ui.value = clearProfileUi(_ui.value.copy(message = "", title = "Гость"))
                    }
                }
            } else if (e.code() == 401) {
                appState.clearTokensSync(context)
                withContext(Dispatchers.Main) {
                    _ui.value = clearProfileUi(_ui.value.copy(message = "", title = "Гость"))
                }
            } else {
                notifyProfileLoadFailed(e)
            }
            return
        } catch (e: Exception) {
            notifyProfileLoadFailed(e)
            return
        }
    }

    private suspend fun notifyProfileLoadFailed(e: Exception) {
        // The title shows whether a token is still stored, because the error may be unrelated to
        // auth. The profile fields are cleared either way.
        val short = if (e is HttpException) parseHttpException(e) else (e.message ?: e.toString())
        val authOk = hasAccessToken()
        withContext(Dispatchers.Main) {
            _ui.value = clearProfileUi(_ui.value.copy(message = short, title = if (authOk) "Вход" else "Гость"))
        }
    }

    fun refreshMe() {
        // All network and token work runs on IO. Every write to _ui is switched back to Main.
        viewModelScope.launch(Dispatchers.IO) { refreshMeInternal() }
    }

    fun saveProfile() {
        val f = appState.apiFactory ?: run {
            _ui.value = _ui.value.copy(message = "API не готово. Откройте Настройки.")
            return
        }
        // The form is captured before the request starts, so edits made while it runs are not
        // sent.
        val s = _ui.value
        _ui.value = _ui.value.copy(loading = true, message = "Сохраняем профиль...")
        viewModelScope.launch(Dispatchers.IO) {
            val authHeaderVal = authHeader()
            if (authHeaderVal.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(loading = false, message = "Сначала войдите.")
                }
                return@launch
            }
            try {
                f.api.updateProfile(
                    authHeader = authHeaderVal,
                    body = ProfileRequest(
                        fio = s.fio,
                        tel = s.tel,
                        region = s.region,
                        vin = s.vin,
                        markaModel = s.markaModel,
                        god = s.year.toIntOrNull(),
                        probeg = s.mileage.toIntOrNull(),
                        korobka = s.korobka,
                    ),
                )
                // Reloads the profile from the server so the fields show what was actually stored.
                refreshMeInternal()
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(loading = false, message = "Профиль сохранён.")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(loading = false, message = e.message ?: e.toString())
                }
            }
        }
    }

    fun login() {
        val f = appState.apiFactory ?: run {
            _ui.value = _ui.value.copy(message = "API не готово. Откройте Настройки.")
            return
        }
        // The email is trimmed but the password is sent exactly as typed.
        val e = _ui.value.email.trim()
        val p = _ui.value.password
        if (e.isEmpty() || p.isEmpty()) {
            _ui.value = _ui.value.copy(message = "Введите email и пароль.")
            return
        }
        _ui.value = _ui.value.copy(loading = true, message = "Входим...")

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val resp = f.api.login(LoginRequest(email = e, password = p))
                appState.setTokensSync(context, resp.access_token, resp.refresh_token)
                withContext(Dispatchers.Main) {
                    // The password is cleared only after a successful login, so a failed attempt
                    // keeps it for retyping.
                    _ui.value = _ui.value.copy(loading = false, message = "Вход выполнен.", password = "")
                }
                // Runs after the tokens are stored, so the profile request uses the new access
                // token.
                refreshMeInternal()
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(loading = false, message = ex.message ?: ex.toString())
                }
            }
        }
    }

    fun registerWithProfile(
        regEmail: String,
        regPassword: String,
        fio: String,
        tel: String,
        region: String,
        vin: String,
        markaModel: String,
        year: String,
        mileage: String,
        korobka: String,
    ) {
        val f = appState.apiFactory ?: run {
            _ui.value = _ui.value.copy(message = "API не готово. Откройте Настройки.")
            return
        }
        val e = regEmail.trim()
        val p = regPassword
        if (e.isEmpty() || p.isEmpty()) {
            _ui.value = _ui.value.copy(message = "Введите email и пароль.")
            return
        }
        _ui.value = _ui.value.copy(loading = true, message = "Регистрируем...")

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val resp = f.api.register(RegisterRequest(email = e, password = p))
                // Tokens are stored before the profile update. If the update fails, the account
                // stays signed in and only the error is shown.
                appState.setTokensSync(context, resp.access_token, resp.refresh_token)
                // Built from the response directly rather than read back from storage.
                val authHeaderVal = "Bearer ${resp.access_token}"
                f.api.updateProfile(
                    authHeader = authHeaderVal,
                    body = ProfileRequest(
                        fio = fio,
                        tel = tel,
                        region = region,
                        vin = vin,
                        markaModel = markaModel,
                        god = year.toIntOrNull(),
                        probeg = mileage.toIntOrNull(),
                        korobka = korobka,
                    ),
                )
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(loading = false, message = "Регистрация выполнена.", password = "")
                }
                refreshMeInternal()
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(message = "Регистрация и данные сохранены.", loading = false)
                }
            } catch (ex: Exception) {
                val msg = if (ex is HttpException) parseHttpException(ex) else (ex.message ?: ex.toString())
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(loading = false, message = msg)
                }
            }
        }
    }

    fun logout() {
        // Only local tokens and profile fields are cleared. No server call is made here.
        appState.clearTokens(context)
        _ui.value = clearProfileUi(_ui.value.copy(title = "Гость", message = "Вы вышли."))
    }

    fun checkHealth() {
        val f = appState.apiFactory ?: run {
            _ui.value = _ui.value.copy(message = "API не инициализировано. Нажмите «Сохранить».")
            return
        }
        _ui.value = _ui.value.copy(loading = true, message = "Проверяем...")

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // This needs only the API instance, not a signed-in user.
                val resp = f.api.health()
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(loading = false, message = "ok=${resp.ok}, time=${resp.time}")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(loading = false, message = e.message ?: e.toString())
                }
            }
        }
    }
}
