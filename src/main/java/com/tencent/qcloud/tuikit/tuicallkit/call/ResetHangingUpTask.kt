/*
 * Suspendable task that clears CallLauncher's isHangingUp flag when run.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

internal class ResetHangingUpTask {

    suspend fun run() {
        CallLauncher.isHangingUp = false
    }
}
