@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Сообщение о неудачной загрузке профиля; при [authed] статус входа отмечается как выполненный. */
internal class NotifyProfileLoadFailedLambda(
    private val viewModel: SettingsViewModel,
    private val msg: String,
    private val authed: Boolean,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failure passed in at start is rethrown here, so the UI state is left untouched when
        // the coroutine begins with an exception.
        result.getOrThrow()
        // isAuthed always follows authed. When authed is false, the previous status text is kept
        // but the user shows as logged out.
        viewModel._ui.value =
            viewModel._ui.value.copy(
                status = "Не удалось загрузить профиль: $msg",
                authStatus = if (authed) "Вход выполнен" else viewModel._ui.value.authStatus,
                isAuthed = authed,
            )
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        NotifyProfileLoadFailedLambda(viewModel, msg, authed, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as NotifyProfileLoadFailedLambda).invokeSuspend(Result.success(Unit))
}
