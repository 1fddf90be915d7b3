/*
 * Supplies the base class for the job tests and the helpers they share. A rule chain runs the
 * store rule outside the compose rule: it resets the JVM-wide stub's switches, swaps in a new
 * DataStore instance, clears it, saves the stub's address unless a subclass opts out, calls
 * beforeLaunch, and only then lets the compose rule launch MainActivity. Free helpers tell whether
 * some node shows a text and post JSON to the stub as a second client.
 */
package ru.renlanor.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.dataStore
import ru.renlanor.stubs.StubBackend

/**
 * Base of the job tests, on a screen 320dp wide: under Robolectric a full-width text field in a dialog
 * never lets the looper go idle on a screen wider than the platform's preferred dialog width (320dp),
 * where the dialog window is measured at two widths. One stub backend per test JVM, a DataStore emptied before each launch and
 * pointed at the stub (unless [baseUrlSaved] is false), then [MainActivity] launched as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h914dp")
abstract class JobTest {
    /** Whether the stub's address is already saved as the Base URL when the app starts. */
    open val baseUrlSaved = true

    /** Runs before the activity starts, after the DataStore is emptied (seed stored data here). */
    open fun beforeLaunch() {}

    /**
     * A getter, so each use returns the current test's application.
     */
    val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    private val store = TestRule { base, _: Description ->
        object : Statement() {
            override fun evaluate() {
                // The stub is shared by every test in the JVM, so switches left on by an earlier
                // test are reset here.
                stub.asyncMode = false
                stub.updateManifest = null
                stub.filesDir = null
                // Must come before the edit below, so the edit goes to this test's new store.
                freshDataStore()
                runBlocking {
                    context.dataStore.edit {
                        it.clear()
                        // baseUrlSaved is read here, before launch, so a subclass overrides it as
                        // a property.
                        if (baseUrlSaved) it[AppState().KEY_BASE_URL] = stub.baseUrl
                    }
                }
                // beforeLaunch runs after the clear, so the data it seeds is kept.
                beforeLaunch()
                base.evaluate()
            }
        }
    }

    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer store rule finishes its setup before the compose rule starts the activity, so the
     * app reads the seeded DataStore on launch.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(store).around(compose)

    /** Waits (up to 20 s) until a node with this text, or containing it, exists. */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
        waitUntil(20_000) { shows(text, substring) }
    }

    companion object {
        /**
         * Started once per JVM and kept running; tests stay apart through unique ids and emails.
         */
        val stub: StubBackend = StubBackend().start()

        /**
         * The app's DataStore is a process-wide singleton, but each test has its own files folder and
         * main looper. An edit that the previous test's app started on its main thread (or compose's
         * test dispatcher) never finishes once that test has ended, and it would hold every later
         * edit; so each test gets a new DataStore instance in its own folder.
         */
        private fun freshDataStore() {
            // Reaches the top-level dataStore property's delegate in AppStateKt by reflection and
            // nulls its cached INSTANCE, so the next access builds a new DataStore.
            val delegate = Class.forName("ru.renlanor.app.data.AppStateKt").getDeclaredField("dataStore\$delegate")
                .apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
    }
}

/** True when some node shows this text. */
fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

/** Posts JSON to the stub directly (a second client, e.g. the same account on another device). */
fun stubPost(path: String, json: String, bearer: String? = null): String {
    val c = java.net.URL(JobTest.stub.baseUrl + path).openConnection() as java.net.HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    c.outputStream.use { it.write(json.toByteArray()) }
    // Reads the error stream for status 400 and up, so callers get the error body as text instead
    // of an exception.
    return (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes().decodeToString()
}
