/*
 * Function object that accepts the current incoming call through CallLauncher when invoked.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

internal object AcceptIncomingDirectAction : () -> Unit {
    override fun invoke() {
        CallLauncher.acceptIncoming()
    }
}
