/*
 * Resumes refreshIfNeeded after a suspension. The incoming result is stored, the sign bit of label
 * is set, and refreshIfNeeded is called again with this same object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.renlanor.app.vm

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Состояние приостановки [SettingsViewModel.refreshIfNeeded] между возобновлениями. */
internal class RefreshIfNeededContinuation(
    private val viewModel: SettingsViewModel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    var savedState0: Any? = null
    var savedState1: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the bit twice changes nothing, and the step number stays in the remaining bits.
        label = label or Int.MIN_VALUE
        return viewModel::refreshIfNeeded.startCoroutineUninterceptedOrReturn(this)
    }
}
