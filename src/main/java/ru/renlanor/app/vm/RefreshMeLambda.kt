/*
 * Runs refreshMeInternal as a coroutine body that may pause once. Step 0 calls refreshMeInternal
 * with this lambda as its continuation, and step 1 handles the resume when refreshMeInternal
 * completes. Its value is discarded and Unit is returned.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Запуск [SettingsViewModel.refreshMeInternal]; [label] хранит шаг приостановки. */
internal class RefreshMeLambda(
    private val viewModel: SettingsViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // label becomes 1 before the call, so a later resume lands in branch 1 instead of
                // calling refreshMeInternal a second time.
                label = 1
                if (viewModel::refreshMeInternal.startCoroutineUninterceptedOrReturn(this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            // For example, after suspending at step 0, a resume with success(x) arrives here,
            // getOrThrow returns x, and Unit follows; a failure is rethrown instead.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        RefreshMeLambda(viewModel, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as RefreshMeLambda).invokeSuspend(Result.success(Unit))
}
