/*
 * Keeps the settings screen's state in one StateFlow and connects it to two stores and a server
 * API. Local flags and car fields live in the app DataStore. The base url and tokens go through
 * AppState, and profile, login and health requests go through AppState's ApiFactory. Three init
 * coroutines load the base url, the stored prefs and, once the session and API are ready, the
 * server profile. State changes replace the whole SettingsUiState with a modified copy, and UI
 * writes from coroutines launched on Dispatchers.IO switch to Main first.
 */
package ru.renlanor.app.vm

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException
import ru.renlanor.app.BuildConfig
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.dataStore
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.net.LoginRequest
import ru.renlanor.app.net.MeResponse
import ru.renlanor.app.net.RefreshRequest

/**
 * Both constructor values are kept for the ViewModel's whole life, and context is passed to every
 * DataStore and AppState call.
 */
class SettingsViewModel(
    internal val appState: AppState,
    internal val context: Context,
) : ViewModel() {

    /**
     * This is the single mutable source of the screen state, and writers replace it with a copy so
     * the StateFlow emits. Internal visibility lets other code in the module update it too.
     */
    internal val _ui = MutableStateFlow(SettingsUiState())
    val ui: StateFlow<SettingsUiState> = _ui.asStateFlow()

    init {
        // Each init block launches its own coroutine, so the three finish in no fixed order, and
        // each writes only its own fields.
        viewModelScope.launch {
            // session id and api are prepared before refreshMeInternal runs.
            appState.ensureSessionId(context)
            // join suspends until the Job returned by ensureApi completes; if apiFactory is still
            // null after that, refreshMeInternal falls back to the guest state.
            appState.ensureApi(context).join()
            // ui updates go through Main, and a stored token marks the user as logged in before
            // refreshMeInternal finishes. The base url is filled in by the init below.
            withContext(Dispatchers.Main) {
                // если токен уже есть — показываем "вход выполнен"
                if (hasAccessToken()) {
                    _ui.value = _ui.value.copy(isAuthed = true, authStatus = "Вход выполнен")
                }
            }

            // Runs after the token check, so a stored token first shows as logged in and is then
            // replaced by the server profile, the guest state or an error.
            refreshMeInternal()
        }
    }

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Takes a single value from the flow instead of collecting it, and a stored url made
            // only of spaces falls back to the build default.
            val base = appState.baseUrlFlow(context).first().ifBlank { BuildConfig.DEFAULT_BASE_URL }
            withContext(Dispatchers.Main) {
                _ui.value = _ui.value.copy(baseUrl = base)
            }
        }
    }

    init {
        viewModelScope.launch {
            // Reads one snapshot of the preferences. Missing boolean keys take the SettingsPrefs
            // defaults, while missing string keys become empty strings.
            val p = context.dataStore.data.first()
            val defaults = SettingsPrefs()
            _ui.value = _ui.value.copy(
                prefs = SettingsPrefs(
                    absExpected = p[KEY_ABS_EXPECTED] ?: defaults.absExpected,
                    absToggleInstalled = p[KEY_ABS_TOGGLE_INSTALLED] ?: defaults.absToggleInstalled,
                    korobka = p[KEY_CAR_KOROBKA].orEmpty(),
                    vin = p[KEY_CAR_VIN].orEmpty(),
                ),
            )
        }
    }

    /**
     * The new value is the negation of what the UI currently shows: if true is shown, false is
     * both displayed and stored.
     */
    fun toggleAbs() = storeFlag(KEY_ABS_EXPECTED, !_ui.value.prefs.absExpected) { copy(absExpected = it) }

    fun toggleAbsInstalled() =
        storeFlag(KEY_ABS_TOGGLE_INSTALLED, !_ui.value.prefs.absToggleInstalled) { copy(absToggleInstalled = it) }

    /** Shows the new value at once and keeps it in the DataStore. */
    private fun storeFlag(key: Preferences.Key<Boolean>, value: Boolean, show: SettingsPrefs.(Boolean) -> SettingsPrefs) {
        // The UI changes before the write is launched, so the screen shows the new value while the
        // edit below is still pending.
        _ui.value = _ui.value.copy(prefs = _ui.value.prefs.show(value))
        viewModelScope.launch { context.dataStore.edit { it[key] = value } }
    }

    /**
     * Stores the gearbox and the VIN; the other car fields of the dialog are not kept locally.
     */
    fun saveCarData(
        korobka: String,
        vin: String,
        brand: String,
        model: String,
        year: String,
        engine: String,
        fuel: String,
        drivetype: String,
        series: String,
        generation: String,
    ) {
        // Only the VIN is trimmed, so " ABC " is stored as "ABC", while the gearbox text is kept
        // exactly as passed.
        val cleanVin = vin.trim()
        _ui.value = _ui.value.copy(busy = true)
        viewModelScope.launch {
            // busy stays true until this edit completes, and the UI prefs change only after the
            // write, unlike in storeFlag.
            context.dataStore.edit {
                it[KEY_CAR_KOROBKA] = korobka
                it[KEY_CAR_VIN] = cleanVin
            }
            _ui.value = _ui.value.copy(
                busy = false,
                status = "Данные авто сохранены.",
                prefs = _ui.value.prefs.copy(korobka = korobka, vin = cleanVin),
            )
        }
    }

    fun resetToFactory() {
        _ui.value = _ui.value.copy(busy = true)
        viewModelScope.launch {
            // Removing the keys instead of writing values makes later reads fall back exactly as
            // they do when nothing was stored.
            context.dataStore.edit {
                it.remove(KEY_ABS_EXPECTED)
                it.remove(KEY_ABS_TOGGLE_INSTALLED)
                it.remove(KEY_CAR_KOROBKA)
                it.remove(KEY_CAR_VIN)
            }
            // Shows SettingsPrefs() directly, without reading the store again.
            _ui.value = _ui.value.copy(busy = false, status = "Настройки сброшены.", prefs = SettingsPrefs())
        }
    }

    fun setBaseUrl(url: String) {
        // Only changes the field on screen; the url reaches AppState when save() is called.
        _ui.value = _ui.value.copy(baseUrl = url)
    }

    fun setEmail(v: String) {
        _ui.value = _ui.value.copy(email = v)
    }

    fun setPassword(v: String) {
        _ui.value = _ui.value.copy(password = v)
    }

    fun setProfileFio(v: String) {
        _ui.value = _ui.value.copy(profileFio = v)
    }

    fun setProfileTel(v: String) {
        _ui.value = _ui.value.copy(profileTel = v)
    }

    fun setProfileRegion(v: String) {
        _ui.value = _ui.value.copy(profileRegion = v)
    }

    fun setProfileVin(v: String) {
        _ui.value = _ui.value.copy(profileVin = v)
    }

    fun setProfileMarkaModel(v: String) {
        _ui.value = _ui.value.copy(profileMarkaModel = v)
    }

    fun setProfileYear(v: String) {
        _ui.value = _ui.value.copy(profileYear = v)
    }

    fun setProfileMileage(v: String) {
        _ui.value = _ui.value.copy(profileMileage = v)
    }

    fun setProfileKorobka(v: String) {
        _ui.value = _ui.value.copy(profileKorobka = v)
    }

    fun save() {
        // Persists the base url currently in the UI, and the status is set right after without
        // waiting on any result.
        appState.setBaseUrl(context, _ui.value.baseUrl)
        _ui.value = _ui.value.copy(status = "Сохранено.")
    }

    /**
     * Trims the stored access token and returns null when nothing is left, so " abc " becomes
     * "Bearer abc". hasAccessToken uses the same rule.
     */
    internal suspend fun authHeader(): String? =
        appState.accessTokenFlow(context).first().trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }
    private suspend fun hasAccessToken(): Boolean = authHeader() != null

    /**
     * Attempts a refresh whenever a refresh token is stored. Returns false without a factory,
     * without a refresh token or on any exception, and returns true only after the new token pair
     * is stored.
     */
    internal suspend fun refreshIfNeeded(): Boolean {
        val f = appState.apiFactory ?: return false
        val rt = appState.refreshTokenFlow(context).first().trim()
        if (rt.isEmpty()) return false
        return try {
            val resp = f.api.refresh(RefreshRequest(rt))
            appState.setTokensSync(context, resp.access_token, resp.refresh_token)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Clears only isAuthed and the profile fields. authStatus, status, login fields, prefs,
     * baseUrl and busy pass through unchanged, so callers set authStatus in the copy they pass in.
     */
    internal fun clearProfileUi(base: SettingsUiState): SettingsUiState {
        return base.copy(
            isAuthed = false,
            profileEmail = "",
            profileFio = "",
            profileTel = "",
            profileRegion = "",
            profileVin = "",
            profileMarkaModel = "",
            profileYear = "",
            profileMileage = "",
            profileKorobka = "",
        )
    }

    /**
     * A missing profile or vehicle yields empty strings, and year and mileage are shown via
     * toString, so god 2015 becomes "2015". status is left to the caller, which clears it first.
     */
    internal fun applyMeToState(base: SettingsUiState, me: MeResponse): SettingsUiState {
        val profile = me.profile
        val vehicle = profile?.vehicle
        return base.copy(
            authStatus = "Вход: ${me.email}",
            isAuthed = true,
            profileEmail = me.email,
            profileFio = profile?.fio ?: "",
            profileTel = profile?.tel ?: "",
            profileRegion = profile?.region ?: "",
            profileVin = vehicle?.vin ?: "",
            profileMarkaModel = vehicle?.markaModel ?: "",
            profileYear = vehicle?.god?.toString() ?: "",
            profileMileage = vehicle?.probeg?.toString() ?: "",
            profileKorobka = vehicle?.korobka ?: "",
        )
    }

    /**
     * An absent or unreadable error body gives e.message(). A JSON "detail" string gives that
     * string, and a "detail" array gives its items joined with "; ". Any other shape, or a body
     * that is not JSON, gives the raw body.
     */
    internal fun parseHttpException(e: HttpException): String {
        val body = try {
            e.response()?.errorBody()?.string()
        } catch (_: Exception) {
            null
        } ?: return e.message()
        return try {
            val json = JSONObject(body)
            when (val d = json.opt("detail")) {
                is String -> d
                is JSONArray -> buildString {
                    for (i in 0 until d.length()) {
                        val item = d.get(i)
                        // Items with a msg field contribute only that text and others contribute
                        // their JSON text, so [{"msg":"a"},{"msg":"b"},3] gives "a; b; 3".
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

    /**
     * Leaves the UI in one of three states: profile applied with status cleared, guest with the
     * profile cleared, or profile cleared with an error status. Every UI write switches to Main,
     * so it can be called from IO.
     */
    internal suspend fun refreshMeInternal() {
        val f = appState.apiFactory
        if (f == null) {
            withContext(Dispatchers.Main) {
                _ui.value = clearProfileUi(_ui.value.copy(authStatus = "Гость"))
            }
            return
        }
        var header = authHeader()
        if (header == null) {
            withContext(Dispatchers.Main) {
                _ui.value = clearProfileUi(_ui.value.copy(authStatus = "Гость"))
            }
            return
        }
        // HttpException is caught before the general Exception so that its status code decides
        // between refreshing, dropping the tokens and showing a message.
        try {
            val me = f.api.me(header)
            withContext(Dispatchers.Main) {
                val base = _ui.value.copy(status = "")
                _ui.value = applyMeToState(base, me)
            }
            return
        } catch (e: HttpException) {
            // On 401 refresh the tokens once and retry; if that is impossible, drop the stored tokens.
            if (e.code() == 401 && refreshIfNeeded()) {
                // The header is read again because refreshIfNeeded stored a new access token. A
                // failure of this retry is reported, not refreshed again.
                header = authHeader()
                if (header != null) {
                    try {
                        val me2 = f.api.me(header)
                        withContext(Dispatchers.Main) {
                            val base = _ui.value.copy(status = "")
                            _ui.value = applyMeToState(base, me2)
                        }
                    } catch (ex: Exception) {
                        notifyProfileLoadFailed(ex)
                    }
                } else {
                    // A blank access token after a successful refresh is treated like an
                    // unrecoverable 401.
                    appState.clearTokensSync(context)
                    withContext(Dispatchers.Main) {
                        _ui.value = clearProfileUi(_ui.value.copy(status = "", authStatus = "Гость"))
                    }
                }
            } else if (e.code() == 401) {
                appState.clearTokensSync(context)
                withContext(Dispatchers.Main) {
                    _ui.value = clearProfileUi(_ui.value.copy(status = "", authStatus = "Гость"))
                }
            } else {
                // HTTP errors other than 401 keep the tokens and only show the parsed message.
                notifyProfileLoadFailed(e)
            }
            return
        } catch (e: Exception) {
            // Any other exception also keeps the stored tokens.
            notifyProfileLoadFailed(e)
            return
        }
    }

    /**
     * Clears the profile fields even when the token remains. authStatus becomes "Вход" if a token
     * is still stored and "Гость" otherwise, and status gets the parsed HTTP message or the
     * exception text.
     */
    private suspend fun notifyProfileLoadFailed(e: Exception) {
        val short = if (e is HttpException) parseHttpException(e) else (e.message ?: e.toString())
        val authOk = hasAccessToken()
        withContext(Dispatchers.Main) {
            _ui.value = clearProfileUi(_ui.value.copy(status = short, authStatus = if (authOk) "Вход" else "Гость"))
        }
    }

    fun refreshMe() {
        // Runs on IO, while refreshMeInternal moves its own UI writes to Main.
        viewModelScope.launch(Dispatchers.IO) { refreshMeInternal() }
    }

    fun saveProfile() {
        val f = appState.apiFactory ?: run {
            _ui.value = _ui.value.copy(status = "API не готово. Откройте Настройки.")
            return
        }
        // The snapshot is taken before busy and status change, so the state passed on still holds
        // the previous busy and status values.
        val s = _ui.value
        _ui.value = _ui.value.copy(busy = true, status = "Сохраняем профиль...")
        viewModelScope.launch(Dispatchers.IO) { runSaveProfile(s, this@SettingsViewModel, f) }
    }

    fun login() {
        val f = appState.apiFactory ?: run {
            _ui.value = _ui.value.copy(status = "API не готово. Откройте Настройки.")
            return
        }
        // Only the email is trimmed and the password is sent as typed. If either is empty, no
        // request is made.
        val e = _ui.value.email.trim()
        val p = _ui.value.password
        if (e.isEmpty() || p.isEmpty()) {
            _ui.value = _ui.value.copy(status = "Введите email и пароль.")
            return
        }
        _ui.value = _ui.value.copy(busy = true, status = "Входим...")

        // busy is set before launching, and the private overload clears it on success and on
        // failure.
        login(f, e, p)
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
            _ui.value = _ui.value.copy(status = "API не готово. Откройте Настройки.")
            return
        }
        // Uses the same validation as login(), and the profile fields are passed on unchecked.
        val e = regEmail.trim()
        val p = regPassword
        if (e.isEmpty() || p.isEmpty()) {
            _ui.value = _ui.value.copy(status = "Введите email и пароль.")
            return
        }
        _ui.value = _ui.value.copy(busy = true, status = "Регистрируем...")

        viewModelScope.launch(Dispatchers.IO) {
            runRegisterWithProfile(this@SettingsViewModel, year, mileage, vin, markaModel, korobka, fio, tel, e, region, f, p)
        }
    }

    fun logout() {
        // Tokens and profile are cleared without a server call, and the typed email and password
        // stay in the UI.
        appState.clearTokens(context)
        _ui.value = clearProfileUi(_ui.value.copy(authStatus = "Гость", status = "Вы вышли."))
    }

    fun checkHealth() {
        val f = appState.apiFactory ?: run {
            _ui.value = _ui.value.copy(status = "API не инициализировано. Нажмите «Сохранить».")
            return
        }
        _ui.value = _ui.value.copy(busy = true, status = "Проверяем...")

        checkHealth(f)
    }

    /**
     * Both success and failure produce a status message and clear busy.
     */
    private fun checkHealth(factory: ApiFactory) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = try {
                val h = factory.api.health()
                "Статус: ${h.status}"
            } catch (e: Exception) {
                val detail = if (e is HttpException) parseHttpException(e) else (e.message ?: e.toString())
                "Ошибка: $detail"
            }
            withContext(Dispatchers.Main) {
                _ui.value = _ui.value.copy(status = msg, busy = false)
            }
        }
    }

    private fun login(factory: ApiFactory, email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = try {
                val tok = factory.api.login(LoginRequest(email, password))
                appState.setTokensSync(context, tok.access_token, tok.refresh_token, true)
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(
                        isAuthed = true,
                        authStatus = "Вход выполнен"
                    )
                }
                // The final write below replaces any status set by refreshMeInternal with msg.
                refreshMeInternal()
                "Готово."
            } catch (e: Exception) {
                val detail = if (e is HttpException) parseHttpException(e) else (e.message ?: e.toString())
                "Ошибка входа: $detail"
            }
            withContext(Dispatchers.Main) {
                // Clears the password after both success and failure.
                _ui.value = _ui.value.copy(password = "", status = msg, busy = false)
            }
        }
    }

    /**
     * These key names are the names DataStore stores, so renaming one leaves values saved under
     * the old name unread.
     */
    private companion object {
        val KEY_ABS_EXPECTED = booleanPreferencesKey("abs_expected")
        val KEY_ABS_TOGGLE_INSTALLED = booleanPreferencesKey("abs_toggle_installed")
        val KEY_CAR_KOROBKA = stringPreferencesKey("car_korobka")
        val KEY_CAR_VIN = stringPreferencesKey("car_vin")
    }
}
