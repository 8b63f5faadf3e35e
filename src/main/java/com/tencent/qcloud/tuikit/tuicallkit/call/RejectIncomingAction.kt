/*
 * Function object that rejects the current incoming call through CallLauncher when invoked.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

internal object RejectIncomingAction : () -> Unit {
    override fun invoke() {
        CallLauncher.rejectIncoming()
    }
}
