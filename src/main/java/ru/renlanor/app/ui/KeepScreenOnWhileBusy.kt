/*
 * Holds the keep-screen-on window flag while busy is true, but only when the context is a
 * ComponentActivity.
 */
package ru.renlanor.app.ui

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

@Composable
fun KeepScreenOnWhileBusy(busy: Boolean) {
    val context = LocalContext.current
    DisposableEffect(busy) {
        val act = context as? ComponentActivity
        val window = act?.window
        if (busy && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Runs when busy changes or the composable leaves, so the flag is cleared before any
        // re-add.
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
