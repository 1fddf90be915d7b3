/*
 * Sets up the app's root screen. It holds one AppState that all three navigation screens share,
 * and it saves the chat to storage a short time after each change. Each time the app resumes, it
 * checks the chat day, can replace the local chat with the server's copy of the saved session, and
 * checks for an app update. If a newer build is found, a dialog appears above the themed
 * navigation host.
 */
package ru.renlanor.app.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.renlanor.app.BuildConfig
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.withFallbackTimestampFromServer
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.ui.components.CarbonScreenBackground
import ru.renlanor.app.ui.screens.ChatScreen
import ru.renlanor.app.ui.screens.DiagnosticsScreen
import ru.renlanor.app.ui.screens.SettingsScreen
import ru.renlanor.app.ui.theme.AutoIntellexTheme
import ru.renlanor.app.update.AppUpdateController
import ru.renlanor.app.update.AppUpdateManifest

@Composable
fun AppRoot() {
    val nav = rememberNavController()
    // AppState is remembered once per composition, so the Diagnostics, Chat and Settings screens
    // all read and change the same instance.
    val appState = remember { AppState() }
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Jobs launched from this scope are cancelled when AppRoot leaves the composition, and that
    // includes the resume sync.
    val scope = rememberCoroutineScope()
    var pendingUpdate by remember { mutableStateOf<AppUpdateManifest?>(null) }

    // The chat is loaded before collection starts, so the first value the flow emits is the loaded
    // list.
    LaunchedEffect(Unit) {
        appState.loadTodayChatOrClear(ctx)
        // toList() copies the list, and reading it inside snapshotFlow is what makes each change
        // emit a new value. With debounce(400), a burst of changes spaced less than 400 ms apart
        // is saved only once, using the last list.
        snapshotFlow { appState.chatMessages.toList() }
            .debounce(400)
            .collect { list ->
                appState.persistChatMessages(ctx, list)
            }
    }

    // The effect is keyed on lifecycleOwner. If the owner changes, the observer is removed and
    // added again, and onDispose detaches it so it does not outlive the composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    appState.ensureChatDayAndClearIfNeeded(ctx)
                    // Если веб-сессия сохранена, подтягиваем историю с сервера.
                    runCatching {
                        appState.ensureSessionId(ctx)
                        // Ждём короткое время появления непустого значения sessionId.
                        var sid = ""
                        // The current session id is read 30 times. After each empty read there is
                        // a 100 ms pause, so an id that never appears costs about 3 seconds. The
                        // id read last is the one used.
                        repeat(30) {
                            sid = appState.sessionIdFlow(ctx).first().trim()
                            if (sid.isNotEmpty()) return@repeat
                            kotlinx.coroutines.delay(100)
                        }
                        if (sid.isNotBlank()) {
                            val token = appState.accessTokenFlow(ctx).first().trim()
                            // If the token is empty, no Authorization value is passed, and
                            // chatSession receives null.
                            val bearer = if (token.isNotEmpty()) "Bearer $token" else null
                            val baseUrl = appState.baseUrlFlow(ctx).first().trim().trimEnd('/')
                            if (baseUrl.isNotEmpty()) {
                                val webApi = ApiFactory(baseUrl).api
                                val serverMessages = webApi.chatSession(bearer, sid)
                                if (serverMessages.isNotEmpty()) {
                                    val lastLocal = appState.chatMessages.lastOrNull()
                                    // Server history replaces local history only when the local
                                    // chat has no finished assistant reply. That means the local
                                    // chat is empty, or its last message is the thinking
                                    // placeholder, an "Ошибка:" error, or a user message. For
                                    // example, if the last local message is a user question, the
                                    // server copy wins.
                                    val canOverwrite =
                                        lastLocal == null ||
                                            lastLocal.content == AppState.THINKING_PLACEHOLDER ||
                                            lastLocal.content.startsWith("Ошибка:") ||
                                            lastLocal.role == "user"
                                    if (canOverwrite) {
                                        appState.chatMessages.clear()
                                        // Messages from the server go through
                                        // withFallbackTimestampFromServer before they are stored.
                                        appState.chatMessages.addAll(serverMessages.map { it.withFallbackTimestampFromServer() })
                                    }
                                }
                            }
                        }
                    }
                    appState.ensureApi(ctx)
                    val m = AppUpdateController.checkForUpdateIfDue(ctx, appState)
                    // The dialog is shown only for a strictly newer build. For example, a manifest
                    // versionCode of 42 against an installed 41 sets pendingUpdate, while 41
                    // against 41 does not.
                    if (m != null && m.versionCode > BuildConfig.VERSION_CODE) {
                        pendingUpdate = m
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // When an update is mandatory, dismiss requests are ignored and no "ПОЗЖЕ" button is shown, so
    // the dialog stays until the user installs.
    pendingUpdate?.let { m ->
        AlertDialog(
            onDismissRequest = {
                if (!m.mandatory) pendingUpdate = null
            },
            title = { Text("Доступно обновление ${m.versionName}") },
            text = {
                Text(
                    if (m.releaseNotes.isNotBlank()) m.releaseNotes.trim()
                    else "На сервере новая версия (код ${m.versionCode}). Скачать и установить?",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val ca = ctx as? ComponentActivity ?: return@TextButton
                        scope.launch {
                            // A failed download or install is caught here and shown to the user as
                            // a long Toast with the error message.
                            runCatching { AppUpdateController.downloadAndInstall(ca, appState, m) }
                                .onFailure {
                                    Toast.makeText(
                                        ctx,
                                        "Ошибка обновления: ${it.message}",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                        }
                    },
                ) { Text("СКАЧАТЬ") }
            },
            dismissButton = if (!m.mandatory) {
                {
                    TextButton(onClick = { pendingUpdate = null }) { Text("ПОЗЖЕ") }
                }
            } else null,
        )
    }

    AutoIntellexTheme {
        CarbonScreenBackground {
            Surface(
                color = Color.Transparent,
            ) {
                // The app opens on Diagnostics. Chat and Settings are pushed on top of it, and
                // each onBack pops the back stack.
                NavHost(navController = nav, startDestination = Routes.Diagnostics) {
                    composable(Routes.Diagnostics) {
                        DiagnosticsScreen(
                            appState = appState,
                            onChat = { nav.navigate(Routes.Chat) },
                            onSettings = { nav.navigate(Routes.Settings) },
                        )
                    }
                    composable(Routes.Chat) {
                        ChatScreen(
                            appState = appState,
                            onBack = { nav.popBackStack() },
                            onOpenSettings = { nav.navigate(Routes.Settings) },
                        )
                    }
                    composable(Routes.Settings) {
                        SettingsScreen(
                            appState = appState,
                            onBack = { nav.popBackStack() },
                        )
                    }
                }
            }
        }
    }
}
