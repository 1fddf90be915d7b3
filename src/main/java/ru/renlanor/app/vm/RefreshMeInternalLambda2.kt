/*
 * Puts the settings UI into guest mode. A copy of the current state gets the guest auth text,
 * clearProfileUi rewrites it, and that single result replaces _ui.value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Очистка профиля и гостевой статус в UI. */
internal class RefreshMeInternalLambda2(
    private val viewModel: SettingsViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        viewModel._ui.value =
            viewModel.clearProfileUi(
                viewModel._ui.value.copy(
                    authStatus = "Гость",
                ),
            )
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RefreshMeInternalLambda2(viewModel, completion as Continuation<Any?>)

    /**
     * invoke never reuses this instance. create builds a fresh one with the same viewModel and the
     * given completion, and that instance runs with a success Unit result.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as RefreshMeInternalLambda2).invokeSuspend(Result.success(Unit))
}
