/*
 * Carries refreshMeInternal across suspensions. On each resume it keeps the result in result, sets
 * the top bit of label and calls refreshMeInternal directly, without going through a dispatcher,
 * passing itself so the same fields can be read back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Состояние приостановки [SettingsViewModel.refreshMeInternal] между возобновлениями. */
internal class RefreshMeInternalContinuation(
    private val viewModel: SettingsViewModel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    var savedState0: Any? = null
    var savedState1: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Returns either refreshMeInternal's value or COROUTINE_SUSPENDED, unchanged.
        return viewModel::refreshMeInternal.startCoroutineUninterceptedOrReturn(this)
    }
}
