/*
 * Resets the UI to a guest. The auth text is set to the guest value on a copy, clearProfileUi
 * turns that copy into the new state, and the assignment publishes it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Очистка профиля и гостевой статус в UI. */
internal class RefreshMeInternalLambda4(
    private val viewModel: SettingsViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows any failure handed to resume, so no state changes on error.
        result.getOrThrow()
        viewModel._ui.value =
            viewModel.clearProfileUi(
                viewModel._ui.value.copy(
                    authStatus = "Гость",
                ),
            )
        return Unit
    }

    /**
     * Only viewModel is copied into the new instance; the value argument, the scope, is ignored.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RefreshMeInternalLambda4(viewModel, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as RefreshMeInternalLambda4).invokeSuspend(Result.success(Unit))
}
