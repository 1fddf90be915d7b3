/*
 * Applies the captured profile me to the UI state through applyMeToState and replaces _ui.value
 * with whatever it returns. The lambda runs to its end on its first call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import ru.renlanor.app.net.MeResponse

/** Перенос полученного профиля [me] в состояние UI. */
internal class RefreshMeInternalLambda5(
    private val viewModel: SettingsViewModel,
    private val me: MeResponse,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        viewModel._ui.value = viewModel.applyMeToState(viewModel._ui.value, me)
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RefreshMeInternalLambda5(viewModel, me, completion as Continuation<Any?>)

    /**
     * Each invoke goes through create, so viewModel and me are copied into a fresh instance that
     * does the run.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as RefreshMeInternalLambda5).invokeSuspend(Result.success(Unit))
}
