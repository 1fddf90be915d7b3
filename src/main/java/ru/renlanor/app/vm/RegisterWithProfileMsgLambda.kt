@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Отметка успешного входа в UI. */
internal class RegisterWithProfileMsgLambda(
    private val viewModel: SettingsViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // Only the status and login flag change. status and the profile fields keep their prior
        // values, so an earlier message stays visible.
        viewModel._ui.value =
            viewModel._ui.value.copy(
                authStatus = "Вход выполнен",
                isAuthed = true,
            )
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RegisterWithProfileMsgLambda(viewModel, completion as Continuation<Any?>)

    /**
     * Each invoke builds a new instance through create, so one object can be started more than
     * once.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as RegisterWithProfileMsgLambda).invokeSuspend(Result.success(Unit))
}
