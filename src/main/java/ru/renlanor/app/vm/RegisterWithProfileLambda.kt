@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Итоговое сообщение регистрации [msg] со сбросом пароля в форме. */
internal class RegisterWithProfileLambda(
    private val viewModel: SettingsViewModel,
    private val msg: String,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // isAuthed and authStatus are left as they were.
        result.getOrThrow()
        // Password, message and busy flag change in one assignment, so observers never see
        // busy off while the password is still filled.
        viewModel._ui.value =
            viewModel._ui.value.copy(
                password = "",
                status = msg,
                busy = false,
            )
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RegisterWithProfileLambda(viewModel, msg, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as RegisterWithProfileLambda).invokeSuspend(Result.success(Unit))
}
