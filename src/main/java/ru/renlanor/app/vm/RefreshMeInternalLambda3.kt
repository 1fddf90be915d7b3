/*
 * Copies a fetched profile into the UI state. applyMeToState receives the current state and the
 * captured me, and its return value becomes the new state in one assignment. Nothing suspends, so
 * invoke returns Unit directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import ru.renlanor.app.net.MeResponse

/** Перенос полученного профиля [me] в состояние UI. */
internal class RefreshMeInternalLambda3(
    private val viewModel: SettingsViewModel,
    private val me: MeResponse,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed result passed on resume is rethrown here, before the state is touched.
        result.getOrThrow()
        viewModel._ui.value = viewModel.applyMeToState(viewModel._ui.value, me)
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RefreshMeInternalLambda3(viewModel, me, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as RefreshMeInternalLambda3).invokeSuspend(Result.success(Unit))
}
