/*
 * Preference-edit callback that writes an access token and a refresh token together, so one edit
 * applying it updates both keys at once.
 */
package ru.renlanor.app.data

private class SetTokenPairEdit(
    private val state: AppState,
    private val accessToken: String,
    private val refreshToken: String,
) : suspend (androidx.datastore.preferences.core.MutablePreferences) -> Unit {
    override suspend fun invoke(p: androidx.datastore.preferences.core.MutablePreferences) {
        p[state.KEY_ACCESS_TOKEN] = accessToken
        p[state.KEY_REFRESH_TOKEN] = refreshToken
    }
}
