package ru.renlanor.app.net

import retrofit2.HttpException

/**
 * Проверяет, что ответ 409 содержит в теле ошибки текст об авторизованной сессии.
 * Если тело не удалось прочитать, считается пустым.
 */
fun HttpException.isGuestSessionAuthConflict(): Boolean {
    if (code() != 409) return false
    // A failed body read counts as empty, so the result is then false.
    val body = try {
        response()?.errorBody()?.string().orEmpty()
    } catch (_: Exception) {
        ""
    }
    return body.contains("авторизованной сессии")
}
