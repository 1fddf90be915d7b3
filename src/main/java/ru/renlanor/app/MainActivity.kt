/*
 * Activity entry point: on creation it calls the superclass first, then hands the whole window's
 * Compose content to AppRoot.
 */
package ru.renlanor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.renlanor.app.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot() }
    }
}
